/*
 * Work runs in a fixed order over shared state. frameworkAttrs first lists the attrs that
 * framework-res.apk defines. Each AAR is then unpacked, and its values XML is rewritten against
 * that set; every framework attr it drops is recorded per library package in dropped. After aapt
 * has written R.java, main patches those records back in as aliases. Any failure ends the process
 * through die with status 1.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (generate-sources, run by exec-maven-plugin): unpacks the AARs that maven-dependency-plugin
 * copied to target/aar/{compile,test}: classes into target/classes or target/test-classes, res/ to aapt.
 * Debian's aapt then writes R.java for the app, the extra app packages and every library package,
 * and target/resources.ap_ for Robolectric.
 * Args: basedir targetDir framework-res.apk extraAppPackages(colon-separated)
 */
public class AndroidPrep {
  /**
   * Needs exactly four arguments; with fewer, an ArrayIndexOutOfBoundsException is thrown before
   * any work starts.
   */
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), target = Paths.get(a[1]), fw = Paths.get(a[2]);
    // The list is copied into an ArrayList because the list from Arrays.asList has a fixed size,
    // and library packages are appended later.
    List<String> pkgs = new ArrayList<>(Arrays.asList(a[3].split(":")));
    if (!Files.isRegularFile(fw)) die(fw + " missing: apt-get install -y aapt android-framework-res");
    Set<String> fwAttrs = frameworkAttrs(fw);
    List<String> resArgs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
    Map<String, List<String[]>> dropped = new LinkedHashMap<>();
    for (String scope : List.of("compile", "test")) {
      Path dir = target.resolve("aar").resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      Path classesOut = target.resolve(scope.equals("compile") ? "classes" : "test-classes");
      List<Path> aars;
      // Sorting fixes the processing order, so the -S order and the overwriting of same-named
      // classes are the same on every run.
      try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        // Each AAR unpacks into its own folder, named after the file without .aar; for example,
        // foo-1.2.aar goes to aar-unpacked/foo-1.2. Deleting that folder first keeps files from a
        // previous run out.
        Path out = target.resolve("aar-unpacked").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        deleteTree(out);
        unzip(aar, out);
        if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), classesOut);
        // Every classes.jar brings its own manifest; deleting it after each unzip keeps any of
        // them from staying in the output folder.
        Files.deleteIfExists(classesOut.resolve("META-INF/MANIFEST.MF"));
        Path res = out.resolve("res");
        // Test-scope AARs and AARs without res add classes only; their resources and package take
        // no part in aapt.
        if (!scope.equals("compile") || !Files.isDirectory(res)) continue;
        String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
        pkgs.add(pkg);
        resArgs.add("-S"); resArgs.add(res.toString());
        try (Stream<Path> s = Files.walk(res)) {
          // Only XML files directly inside a folder whose name starts with values, such as
          // values-v21, are rewritten; layouts and drawables stay untouched.
          for (Path x : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList()))
            fixValuesXml(x, fwAttrs, pkg, dropped);
        }
      }
    }
    Path gen = target.resolve("generated-sources/r");
    deleteTree(gen);
    Files.createDirectories(gen);
    // With several -S directories, aapt treats the later ones as overlays, and --auto-add-overlay
    // lets them add resources the first one lacks.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
    cmd.addAll(resArgs);
    cmd.addAll(List.of("-I", fw.toString(), "-J", gen.toString(),
        "--extra-packages", String.join(":", new LinkedHashSet<>(pkgs)), "-F", target.resolve("resources.ap_").toString()));
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) die("aapt failed: " + String.join(" ", cmd));

    // Styleable entries dropped for aapt (framework attrs newer than framework-res.apk) are aliased to
    // the library's own twin attr, so the library bytecode still finds the field.
    for (Map.Entry<String, List<String[]>> e : dropped.entrySet()) {
      Path r = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      String src = Files.readString(r);
      StringBuilder add = new StringBuilder();
      for (String[] d : e.getValue()) {
        // For a dropped entry {S, a}, this finds the field S_a and defines S_android_a with the
        // same index. If no such field exists, the build stops.
        Matcher tm = Pattern.compile("int " + Pattern.quote(d[0] + "_" + d[1]) + "\\s*=\\s*(\\d+);").matcher(src);
        if (!tm.find()) die(e.getKey() + ".R.styleable." + d[0] + "_android_" + d[1] + " has no twin");
        add.append("        public static final int ").append(d[0]).append("_android_").append(d[1]).append(" = ").append(tm.group(1)).append(";\n");
      }
      // The aliases go right after the opening line of the styleable class; only the first match
      // is replaced.
      Files.writeString(r, src.replaceFirst("(public static final class styleable \\{\\s*\\n)", "$1" + Matcher.quoteReplacement(add.toString())));
    }
  }

  /**
   * Groups: 1 is the opening tag, 2 the styleable name, 3 the body, 4 the closing tag. DOTALL lets
   * the body span lines, and the lazy body stops at the first closing tag.
   */
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*?name=\"([^\"]+)\"[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * Matches both self-closing attrs and attrs with children such as enum values; group 1 is the
   * name after android:.
   */
  static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*?name=\"android:([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

  /** aapt2-made values XML into what aapt v1 reads: no <id/> shorthand, no format on framework attrs, no unknown ones. */
  static void fixValuesXml(Path f, Set<String> fwAttrs, String pkg, Map<String, List<String[]>> dropped) throws IOException {
    // For example, <id name="x"/> becomes <item type="id" name="x"/>.
    String s = Files.readString(f).replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    Matcher m = STYLEABLE.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      Matcher am = ANDROID_ATTR.matcher(m.group(3));
      StringBuilder body = new StringBuilder();
      // seen is reset for each styleable, so a framework attr listed twice within one styleable
      // keeps only its first occurrence.
      Set<String> seen = new HashSet<>();
      while (am.find()) {
        String attr = am.group(1), repl = "";
        // An unknown attr is removed from the XML but recorded so that main can alias it. A known
        // attr shrinks to a bare reference without format or children.
        if (!fwAttrs.contains(attr)) dropped.computeIfAbsent(pkg, k -> new ArrayList<>()).add(new String[] {m.group(2), attr});
        else if (seen.add(attr)) repl = "<attr name=\"android:" + attr + "\"/>";
        am.appendReplacement(body, Matcher.quoteReplacement(repl));
      }
      am.appendTail(body);
      // quoteReplacement keeps any $ or backslash in the kept text literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(4)));
    }
    m.appendTail(sb);
    Files.writeString(f, sb.toString());
  }

  static Set<String> frameworkAttrs(Path fw) throws Exception {
    Set<String> out = new HashSet<>();
    // Merging stderr into stdout means one reader drains both streams. The exit code is not
    // checked; an empty result counts as failure instead.
    Process p = new ProcessBuilder("aapt", "dump", "resources", fw.toString()).redirectErrorStream(true).start();
    Pattern pat = Pattern.compile("android:attr/([A-Za-z0-9_]+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = r.readLine()) != null; ) { Matcher m = pat.matcher(line); if (m.find()) out.add(m.group(1)); }
    }
    p.waitFor();
    if (out.isEmpty()) die("could not list framework attrs of " + fw);
    return out;
  }

  static String manifestPackage(Path manifest) throws IOException {
    // Takes the first package attribute anywhere in the file's text.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) die("no package in " + manifest);
    return m.group(1);
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        // A later archive replaces same-named files from an earlier one, so for duplicate classes
        // the last AAR in name order wins.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order lists children before their parents, so each directory is already empty
    // when it is deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }

  /**
   * Exits the JVM, so no code after a call to die runs.
   */
  static void die(String msg) { System.err.println("[android-prep] " + msg); System.exit(1); }
}
