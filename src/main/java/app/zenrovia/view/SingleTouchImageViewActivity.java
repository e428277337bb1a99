/*
 * Displays one image in a TouchImageView, loaded by AvatarUtil from a URL carried in the launching
 * Intent. Callers open the screen through start, which stores the URL under the "image" extra that
 * onCreate reads back. onCreate must set the content view before createMenu and findViewById can
 * find their views. The action bar is replaced by a custom layout whose back button calls
 * onBackPressed.
 */
package app.zenrovia.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import app.zenrovia.R;
import app.zenrovia.util.AvatarUtil;

public class SingleTouchImageViewActivity extends Activity {
    /**
     * start and onCreate both use this key, so the URL written is the one read back.
     */
    private static final String EXTRA_IMAGE = "image";
    private TouchImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_touchimageview);
        createMenu();
        image = findViewById(R.id.img);
        // If the Intent lacks the extra, getStringExtra returns null and that null is passed to
        // loadNormal.
        AvatarUtil.loadNormal(this, getIntent().getStringExtra(EXTRA_IMAGE), image);
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
        intent.putExtra(EXTRA_IMAGE, url);
        context.startActivity(intent);
    }

    public void createMenu() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom view has to be set before getCustomView below can return it and its back
        // button.
        actionBar.setCustomView(R.layout.singletouchimageview_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        ImageButton buttonBack = actionBar.getCustomView().findViewById(R.id.button_back);
        buttonBack.setOnClickListener(v -> onBackPressed());
    }
}
