/*
 * Covers the screen area it is given as a plain view whose click closes the big floating window
 * and then shows the small one again.
 */
package master.app.screenrecorder.floatWindow;

import android.content.Context;
import android.view.View;

public class TransparentView extends View{

    private String TAG = "TransparentView";
    private Context mContext;
    public TransparentView(Context context) {
        super(context);
        mContext = context;
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The big window is removed before the small one is created.
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.createSmallWindow(mContext);

            }
        });

    }



}
