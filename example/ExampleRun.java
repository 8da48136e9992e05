import static com.dorvabex.gzfk.plugins.HostSide.await;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.dorvabex.gzfk.plugins.FloatKeyboardModule;
import com.dorvabex.gzfk.plugins.HostSide;
import com.dorvabex.gzfk.plugins.R;
import com.lzf.easyfloat.EasyFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

/**
 * The start: does the host's part under Robolectric. It calls the plug-in's module with a config
 * pointing at the backend stand-in, uses the floating window on a pasted message, binds the keyboard
 * to an editor and asks it for a reply, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackendStub backend = new BackendStub(HostSide.SALT, 5, HostSide.TOKEN);
        HostSide.installHostApp();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        HostSide.copy(page, "你在干嘛呀");

        FloatKeyboardModule module = HostSide.module(page);
        JSONObject config = HostSide.config(backend);
        System.out.println("host -> module.show " + config.toJSONString());
        module.show(config, new com.taobao.weex.bridge.JSCallback() {
            public void invoke(Object data) {
                System.out.println("host <- " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                System.out.println("host <- " + data);
            }
        });
        HostSide.idle(50);
        View icon = EasyFloat.getFloatView("xiaoai_float1");
        System.out.println("float xiaoai_float1 attached=" + icon.isAttachedToWindow()
                + ", bar shown=" + (icon.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE));

        icon.findViewById(R.id.change_float).performClick();
        HostSide.idle(50);
        View panel = EasyFloat.getFloatView("xiaoai_float2");
        System.out.println("float xiaoai_float2 attached=" + panel.isAttachedToWindow());
        panel.findViewById(R.id.editL).performClick();
        TextView aiT = panel.findViewById(R.id.aiT);
        RecyclerView replies = panel.findViewById(R.id.listView);
        await(() -> replies.getVisibility() == View.VISIBLE && aiT.getText().toString().endsWith("我先笑一会儿再回答你"));
        System.out.println("pasted: " + ((TextView) panel.findViewById(R.id.editText)).getText());
        HostSide.layout(panel);
        for (int i = 0; i < replies.getAdapter().getItemCount(); i++) {
            View row = replies.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  reply " + i + ": " + ((TextView) row.findViewById(R.id.item_name)).getText());
        }
        System.out.println("  ai: " + aiT.getText());
        replies.findViewHolderForAdapterPosition(1).itemView.performClick();
        System.out.println("tapped reply 1, clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        module.close();
        HostSide.idle(50);

        HostSide.copy(page, "晚安啦");
        EditText editor = new EditText(page);
        page.setContentView(editor);
        editor.setText("好的");
        com.example.zhimikeyboard_android.MyInputMethodService keyboard = HostSide.keyboard(editor);
        View keys = keyboard.getWindow().getWindow().getDecorView();
        HostSide.withText(keys, "粘贴").performClick();
        HostSide.withText(keys.findViewById(R.id.viewPage), "温柔").performClick();
        await(() -> editor.getText().toString().startsWith("【温柔】"));
        System.out.println("keyboard committed: " + editor.getText());
        backend.stop();
    }
}
