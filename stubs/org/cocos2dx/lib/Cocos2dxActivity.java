// Stand-in for the cocos2d-x engine's Cocos2dxActivity, the host of the game's native code. It loads
// no native library: it starts Cocos2dxHelper and shows a plain FrameLayout in place of the GL view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        setContentView(new FrameLayout(this));
    }
}
