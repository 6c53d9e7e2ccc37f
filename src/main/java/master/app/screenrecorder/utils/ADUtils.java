/*
 * Turns ad campaigns from the native ad SDK into inflated half-screen ad views and sends taps on
 * them back to the SDK as clicks. Both loadedCampaign and preLoadAD inflate the same layout, fill
 * its title, description, icon and image from a Campaign, and register this singleton as the click
 * listener of those five views. The latest campaign bound is kept in mCampaign, and onClick routes
 * each tap through resolveClick to report it for that campaign. preLoadAD works asynchronously and
 * returns its view through ADListener.
 */
package master.app.screenrecorder.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelix.nativesdk.AdListener;
import com.quarelix.nativesdk.Campaign;
import com.quarelix.nativesdk.ClickListener;
import com.quarelix.nativesdk.SDK;

import java.util.List;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.config.AppConfig;

public class ADUtils implements View.OnClickListener {
    /**
     * Created on the first getsInstance call; the context given then is the one kept, and contexts
     * passed on later calls are ignored.
     */
    private static ADUtils sInstance;
    private Context mContext;
    /**
     * Shared by all inflated ad views: each bind overwrites it, so a tap on any view reports the
     * most recently bound campaign.
     */
    private Campaign mCampaign;
    private static final String TAG = "ADUtils";

    private ADUtils(Context context) {
        this.mContext = context;
    }

    public static ADUtils getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADUtils(context);
        }
        return sInstance;
    }

    private void resolveClick() {
        // Taps before any campaign has been bound do nothing.
        if (mCampaign != null) {
            // Both click callbacks are empty, so the outcome of the click does not reach the
            // caller.
            SDK.getInstance(AppApplication.getInstance()).clickAd(mCampaign, true, new ClickListener() {
                @Override
                public void onAdClicked(Campaign campaign, String msg, int code) {

                }

                @Override
                public void onAdClickFailed(Campaign campaign, String msg) {

                }

            });
        }
    }

    /**
     * Synchronously builds an ad view for a campaign already in hand; camp must not be null since
     * its fields are read directly.
     */
    public RelativeLayout loadedCampaign(Campaign camp, ViewGroup container, Context context) {
        
        // attachToRoot is false, so the container only supplies layout parameters and the caller
        // must add the returned view itself.
        RelativeLayout ad_layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_half_screen, container, false);

        TextView title_tx = (TextView) ad_layout.findViewById(R.id.ad_title);
        TextView desc_tx = (TextView) ad_layout.findViewById(R.id.ad_desc);
        Button btn = (Button) ad_layout.findViewById(R.id.ad_button);
        ImageView icon = (ImageView) ad_layout.findViewById(R.id.ad_icon);
        ImageView img = (ImageView) ad_layout.findViewById(R.id.ad_image);
        title_tx.setOnClickListener(this);
        desc_tx.setOnClickListener(this);
        btn.setOnClickListener(this);
        icon.setOnClickListener(this);
        img.setOnClickListener(this);

        ImageView choices = (ImageView) ad_layout.findViewById(R.id.ad_choices);

        mCampaign = camp;
        title_tx.setText(camp.getAppName());
        desc_tx.setText(camp.getAppDesc());
        camp.setImageSize("200 400");
        ImageLoaderHelper.getInstance(context).displayImage(camp.getIconUrl(), icon);
        ImageLoaderHelper.getInstance(context).displayImage(camp.getImageUrl(), img);

        // Campaign details are logged only when AppConfig.DEBUG is set.
        if (AppConfig.DEBUG) {
            Log.d("-Quarelix SDK Demo-", "camp.getId():" + camp.getId() + ",camp.getAppName():" + camp.getAppName() + ",camp.getPackageName()" + camp.getPackageName() + ",camp.getIconUrl()" + camp.getIconUrl()
                    + ",camp.getImageUrl()" + camp.getImageUrl() + ",camp.getDataUrl()" + camp.getDataUrl() + ",camp.getAppDesc()" + camp.getAppDesc());
        }
        return ad_layout;
    }

    @Override
    public void onClick(View v) {
        // Only these five view ids report a click; any other view using this listener is ignored.
        switch (v.getId()) {
            case R.id.ad_icon:
            case R.id.ad_title:
            case R.id.ad_desc:
            case R.id.ad_image:
            case R.id.ad_button:
                resolveClick();
                break;
            default:
                break;
        }

    }

    /**
     * The view is inflated at once but stays empty until the SDK calls back, so callers should
     * wait for onAdLoaded before showing it.
     */
    public void preLoadAD(final Context context, ViewGroup adLayout, final ADListener adListener) {
        final RelativeLayout ad_layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_half_screen, adLayout, false);

        final TextView title_tx = (TextView) ad_layout.findViewById(R.id.ad_title);
        final TextView desc_tx = (TextView) ad_layout.findViewById(R.id.ad_desc);
        Button btn = (Button) ad_layout.findViewById(R.id.ad_button);
        final ImageView icon = (ImageView) ad_layout.findViewById(R.id.ad_icon);
        final ImageView img = (ImageView) ad_layout.findViewById(R.id.ad_image);
        title_tx.setOnClickListener(this);
        desc_tx.setOnClickListener(this);
        btn.setOnClickListener(this);
        icon.setOnClickListener(this);
        img.setOnClickListener(this);

        ImageView choices = (ImageView) ad_layout.findViewById(R.id.ad_choices);

        //For preLoad Ad
        SDK.getInstance(AppApplication.getInstance()).preLoadAd(context.getString(R.string.pubID), context.getString(R.string.appID), null, new AdListener() {
            @Override
            public void onPreLoadFinish(final Campaign camp) {

                mCampaign = camp;
                title_tx.setText(camp.getAppName());
                desc_tx.setText(camp.getAppDesc());
                camp.setImageSize(" 1080x400");
                ImageLoaderHelper.getInstance(context).displayImage(camp.getIconUrl(), icon);
                ImageLoaderHelper.getInstance(context).displayImage(camp.getImageUrl(), img);

                if (AppConfig.DEBUG) {
                    Log.d("-Quarelix SDK Demo-", "camp.getId():" + camp.getId() + ",camp.getAppName():" + camp.getAppName() + ",camp.getPackageName()" + camp.getPackageName() + ",camp.getIconUrl()" + camp.getIconUrl()
                            + ",camp.getImageUrl()" + camp.getImageUrl() + ",camp.getDataUrl()" + camp.getDataUrl() + ",camp.getAppDesc()" + camp.getAppDesc());
                }
                // The filled layout is handed over once its text is set and its image loads have
                // been started; the caller still has to attach it.
                adListener.onAdLoaded(ad_layout, camp);
            }

            // Batch results are not used; only the single preloaded campaign is shown.
            @Override
            public void onLoadFinish(List<Campaign> campaigns) {

            }

            @Override
            public void onLoadFailed(final String msg) {
                // The failure message is forwarded unchanged, and the inflated layout is never
                // handed out in this case.
                adListener.onAdLoadFailed(msg);
            }
        });

    }

    /**
     * Receives the outcome of preLoadAD: either the filled, unattached layout with its campaign,
     * or the SDK's failure message.
     */
    public interface ADListener {
        void onAdLoaded(final RelativeLayout adLayout, final Campaign camp);

        void onAdLoadFailed(final String msg);
    }

}
