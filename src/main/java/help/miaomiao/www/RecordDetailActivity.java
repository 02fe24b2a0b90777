/*
 * Shows one record in full from the values passed as intent extras, loading only the image over
 * the network. onCreate reads every extra with a default, then fills the image, health badge,
 * title, source badge, distance, time, confidence and description in turn, hiding or revealing
 * sections when a value is missing. It reuses ProfileFragment's static helpers for the image URL
 * and health text, and the private haversine method for the distance.
 */
package help.miaomiao.www;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The defaults mark missing values, 0 for id, time and coordinates and -1 for health level
        // and confidence, and the checks below depend on exactly these defaults.
        long id = getIntent().getLongExtra("record_id", 0);
        String imageUrl = getIntent().getStringExtra("record_image_url");
        String description = getIntent().getStringExtra("record_description");
        long timestamp = getIntent().getLongExtra("record_timestamp", 0);
        int healthLevel = getIntent().getIntExtra("record_health_level", -1);
        String source = getIntent().getStringExtra("record_source");
        double confidence = getIntent().getDoubleExtra("record_confidence", -1);
        double myLat = getIntent().getDoubleExtra("my_lat", 0);
        double myLng = getIntent().getDoubleExtra("my_lng", 0);
        double catLat = getIntent().getDoubleExtra("record_latitude", 0);
        double catLng = getIntent().getDoubleExtra("record_longitude", 0);

        // Image
        ImageView ivImage = findViewById(R.id.iv_detail_image);
        String fullUrl = ProfileFragment.getFullImageUrl(imageUrl);
        // Without a usable URL nothing is loaded and the image view keeps what the layout gives
        // it.
        if (fullUrl != null) {
            Glide.with(this)
                    .load(fullUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CenterCrop())
                    .placeholder(R.drawable.ic_cat_placeholder)
                    .error(R.drawable.ic_cat_placeholder)
                    .into(ivImage);
        }

        // Health badge
        TextView tvEmoji = findViewById(R.id.tv_detail_health_emoji);
        TextView tvLabel = findViewById(R.id.tv_detail_health_label);
        // Levels below 0, including the -1 default, hide the whole badge; levels above 4 still
        // show it, with the generic emoji and the unknown label.
        if (healthLevel >= 0) {
            tvEmoji.setText(ProfileFragment.getHealthEmoji(healthLevel));
            tvLabel.setText(ProfileFragment.getHealthLabel(healthLevel));
        } else {
            findViewById(R.id.layout_health_badge).setVisibility(View.GONE);
        }

        // Title
        TextView tvTitle = findViewById(R.id.tv_detail_title);
        tvTitle.setText("记录 #" + id);

        // Source badge
        TextView tvSource = findViewById(R.id.tv_detail_source);
        if (source != null && !source.isEmpty()) {
            String badgeText = source;
            // Known source codes get display text; any other non-empty value is shown as is.
            if ("phone".equals(source)) badgeText = "手机上报";
            else if ("car".equals(source)) badgeText = "车机上报";
            tvSource.setText(badgeText);
        } else {
            tvSource.setVisibility(View.GONE);
        }

        // Distance from the user, shown in the address field
        TextView tvAddress = findViewById(R.id.tv_detail_address);
        // Any coordinate equal to 0 counts as missing, because 0 is the default when the extra is
        // absent.
        if (myLat != 0 && myLng != 0 && catLat != 0 && catLng != 0) {
            double distM = haversine(myLat, myLng, catLat, catLng);
            // Under 1000 m the distance is truncated to whole meters, e.g. 999.7 shows 999m; from
            // 1000 m it shows kilometers to one decimal, e.g. 1534 shows 1.5km.
            if (distM < 1000) {
                tvAddress.setText(String.format(Locale.CHINA, "距离你约 %dm", (int) distM));
            } else {
                tvAddress.setText(String.format(Locale.CHINA, "距离你约 %.1fkm", distM / 1000));
            }
        } else {
            tvAddress.setText("位置未知");
        }

        // Timestamp
        TextView tvTime = findViewById(R.id.tv_detail_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        // A missing timestamp of 0 is still formatted, as the start of the epoch in the device's
        // time zone.
        tvTime.setText(sdf.format(new Date(timestamp)));

        // Confidence
        if (confidence > 0) {
            // Confidence is read as a fraction and shown as a percent with one decimal, e.g. 0.876
            // shows 87.6%, with %% printing the sign; at 0 or the -1 default this section is left
            // as the layout sets it.
            LinearLayout layoutConfidence = findViewById(R.id.layout_confidence);
            layoutConfidence.setVisibility(View.VISIBLE);
            TextView tvConfidence = findViewById(R.id.tv_detail_confidence);
            tvConfidence.setText(String.format(Locale.CHINA, "AI 检测置信度 %.1f%%", confidence * 100));
        }

        // Description
        if (description != null && !description.isEmpty()) {
            // The description section is made visible only when there is text to put in it.
            LinearLayout layoutDesc = findViewById(R.id.layout_desc);
            layoutDesc.setVisibility(View.VISIBLE);
            TextView tvDesc = findViewById(R.id.tv_detail_desc);
            tvDesc.setText(description);
        }
    }

    /**
     * Great-circle distance in meters between two points given in degrees, with a mean Earth
     * radius of 6,371,000 m; one degree of latitude apart gives about 111,195 m.
     */
    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
