/*
 * Shows the user's alert settings and the list of their own reported records. onViewCreated opens
 * a private SharedPreferences file, fills the switch and distance slider from it, and wires
 * listeners that write changes back and start or stop LocationService. loadRecords then requests
 * the records keyed by the device's ANDROID_ID, and runs again on each onResume. Results fill a
 * RecyclerView through the nested RecordAdapter, whose rows open RecordDetailActivity with the
 * record's fields as intent extras. The static helpers for health emoji, health label and image
 * URL are also called by RecordDetailActivity.
 */
package help.miaomiao.www;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import help.miaomiao.www.databinding.FragmentProfileBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * View binding, set in onCreateView and cleared in onDestroyView, so any callback that can
     * outlive the view must check it for null before touching views.
     */
    private FragmentProfileBinding binding;
    /**
     * Assigned in onViewCreated before setupAlertSettings runs; the switch and slider listeners
     * write through it.
     */
    private SharedPreferences prefs;

    private static final String PREFS_NAME = "help_miaomiao_prefs";
    private static final String KEY_ALERT_ENABLED = "alert_enabled";
    private static final String KEY_ALERT_DISTANCE = "alert_distance";
    /**
     * Alert radius in meters used when nothing has been saved yet, so a first launch shows and
     * uses 500.
     */
    private static final int DEFAULT_DISTANCE = 500;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentProfileBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The file name and keys above identify the saved alert settings; changing them leaves
        // earlier values unread and falls back to the defaults.
        prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Settings are restored and wired first, then records are fetched asynchronously; onResume
        // follows this and fetches again.
        setupAlertSettings();
        loadRecords();
    }

    private void setupAlertSettings() {
        boolean alertEnabled = prefs.getBoolean(KEY_ALERT_ENABLED, false);
        int alertDistance = prefs.getInt(KEY_ALERT_DISTANCE, DEFAULT_DISTANCE);

        // Saved values are applied before the listeners are attached, so restoring the state
        // neither rewrites the preferences nor starts or stops the service.
        binding.switchAlert.setChecked(alertEnabled);
        binding.sliderDistance.setValue(alertDistance);
        updateDistanceText(alertDistance);

        // Each toggle saves the flag with apply(), which writes in the background, then starts
        // LocationService as a foreground service or stops it.
        binding.switchAlert.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_ALERT_ENABLED, isChecked).apply();
            if (isChecked) {
                startLocationService();
            } else {
                stopLocationService();
            }
        });

        binding.sliderDistance.addOnChangeListener((slider, value, fromUser) -> {
            // The slider reports a float and the cast truncates, e.g. 750.9 is stored as 750;
            // every change, whether from the user or from code, is saved and the label refreshed.
            int distance = (int) value;
            prefs.edit().putInt(KEY_ALERT_DISTANCE, distance).apply();
            updateDistanceText(distance);
        });
    }

    private void updateDistanceText(int meters) {
        // The string resource is used as a format pattern with the meter value as its one
        // argument.
        binding.tvAlertDistance.setText(String.format(getString(R.string.profile_alert_distance_value), meters));
    }

    private void startLocationService() {
        Intent intent = new Intent(requireContext(), LocationService.class);
        // startForegroundService needs API level 26 or higher, and the started service must call
        // startForeground soon after, or the system ends the app.
        requireContext().startForegroundService(intent);
    }

    private void stopLocationService() {
        Intent intent = new Intent(requireContext(), LocationService.class);
        requireContext().stopService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the fetch when the view has been destroyed, since loadRecords writes through
        // binding in its callbacks.
        if (binding != null) {
            loadRecords();
        }
    }

    private void loadRecords() {
        // The records request is keyed by the device's ANDROID_ID rather than by any login.
        String androidId = Settings.Secure.getString(
                requireContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // On Android, Retrofit runs the call off the main thread and delivers both callbacks on
        // the main thread, so the views can be changed directly inside them.
        ApiClient.getService().getMyRecords(androidId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The reply may arrive after the user has left the screen; without this check
                // requireContext would throw and binding would be null.
                if (!isAdded() || binding == null) return;

                // Data is shown only when the HTTP status is 2xx, a body was parsed and the API's
                // own success flag is set; every other case, as well as a null or empty list,
                // shows the empty state.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CatRecord> records = response.body().getData();
                    if (records != null && !records.isEmpty()) {
                        binding.tvEmpty.setVisibility(View.GONE);
                        binding.rvRecords.setVisibility(View.VISIBLE);
                        // A new layout manager and adapter are created on each load, replacing the
                        // previous list rather than updating it.
                        binding.rvRecords.setLayoutManager(new LinearLayoutManager(requireContext()));
                        RecordAdapter adapter = new RecordAdapter(records);
                        binding.rvRecords.setAdapter(adapter);
                    } else {
                        showEmpty();
                    }
                } else {
                    showEmpty();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!isAdded() || binding == null) return;
                showEmpty();
            }
        });
    }

    /**
     * Also used for network failures, so an error looks the same as having no records.
     */
    private void showEmpty() {
        binding.tvEmpty.setVisibility(View.VISIBLE);
        binding.rvRecords.setVisibility(View.GONE);
    }

    /**
     * Maps health levels 0 to 4 to a face emoji; null or any other number gets the generic cat.
     */
    static String getHealthEmoji(Integer level) {
        if (level == null) return "🐱";
        switch (level) {
            case 0: return "😿";
            case 1: return "🙀";
            case 2: return "😾";
            case 3: return "😺";
            case 4: return "😸";
            default: return "🐱";
        }
    }

    /**
     * Labels the same 0 to 4 scale as getHealthEmoji; null and any level outside it get the
     * unknown label.
     */
    static String getHealthLabel(Integer level) {
        if (level == null) return "未知";
        switch (level) {
            case 0: return "情况危急";
            case 1: return "状态较差";
            case 2: return "状况一般";
            case 3: return "状态尚可";
            case 4: return "活蹦乱跳";
            default: return "未知";
        }
    }

    /**
     * Null or empty gives null, which callers treat as no image; anything starting with http,
     * https included, is returned as is; any other path is appended straight to a fixed server
     * base, so it needs its own leading slash, e.g. /uploads/a.jpg.
     */
    static String getFullImageUrl(String path) {
        if (path == null || path.isEmpty()) return null;
        if (path.startsWith("http")) return path;
        return "http://203.0.113.10/miaomiao" + path;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view hierarchy reference; pending callbacks see null afterwards and return
        // early.
        binding = null;
    }

    /**
     * Read-only list adapter that keeps the list it is given without copying it.
     */
    private static class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

        private final List<CatRecord> records;
        /**
         * One formatter per adapter, used only from onBindViewHolder on the main thread, since
         * SimpleDateFormat isn't thread-safe; times appear in the device's time zone.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

        RecordAdapter(List<CatRecord> records) {
            this.records = records;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_record, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            CatRecord record = records.get(position);

            // The row's context is used both for the Glide request and for starting the detail
            // activity.
            Context context = holder.itemView.getContext();

            holder.tvHealthEmoji.setText(ProfileFragment.getHealthEmoji(record.getHealthLevel()));
            holder.tvTitle.setText("记录 #" + record.getId());
            String addr = record.getAddress();
            holder.tvAddress.setText(addr != null && !addr.isEmpty() ? addr : "未知地址");
            // Date takes epoch milliseconds, so the timestamp is read as milliseconds.
            holder.tvTime.setText(dateFormat.format(new Date(record.getTimestamp())));

            String desc = record.getDescription();
            // Visibility is set in both branches because rows are recycled; a row that hid its
            // description for one record must show it again for the next.
            if (desc != null && !desc.isEmpty()) {
                holder.tvDesc.setText(desc);
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
            }

            String imageUrl = ProfileFragment.getFullImageUrl(record.getImageUrl());
            if (imageUrl != null) {
                // RoundedCorners takes a radius in pixels, so 24 is not scaled for screen density;
                // the crop runs first, so the corners are rounded on the cropped image.
                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CenterCrop(), new RoundedCorners(24))
                        .placeholder(R.drawable.ic_cat_placeholder)
                        .error(R.drawable.ic_cat_placeholder)
                        .into(holder.ivThumb);
            } else {
                // Resets the thumbnail so a recycled row doesn't keep the previous record's image.
                holder.ivThumb.setImageResource(R.drawable.ic_cat_placeholder);
            }

            // The lambda captures this position's record, so each rebind replaces the row's
            // listener.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, RecordDetailActivity.class);
                intent.putExtra("record_id", record.getId());
                intent.putExtra("record_image_url", record.getImageUrl());
                intent.putExtra("record_address", record.getAddress());
                intent.putExtra("record_description", record.getDescription());
                intent.putExtra("record_timestamp", record.getTimestamp());
                // Intent extras can't carry null primitives, so a missing health level is sent as
                // -1 and a missing confidence as -1.0; RecordDetailActivity treats negative levels
                // and non-positive confidence as absent.
                intent.putExtra("record_health_level", record.getHealthLevel() != null ? record.getHealthLevel() : -1);
                intent.putExtra("record_latitude", record.getLatitude());
                intent.putExtra("record_longitude", record.getLongitude());
                intent.putExtra("record_source", record.getSource());
                intent.putExtra("record_confidence", record.getDetectionConfidence() != null ? record.getDetectionConfidence() : -1.0);
                context.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Looks the row's views up once per inflated row, so binding doesn't search the hierarchy
         * every time.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivThumb;
            final TextView tvHealthEmoji;
            final TextView tvTitle;
            final TextView tvAddress;
            final TextView tvTime;
            final TextView tvDesc;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivThumb = itemView.findViewById(R.id.iv_record_thumb);
                tvHealthEmoji = itemView.findViewById(R.id.tv_health_emoji);
                tvTitle = itemView.findViewById(R.id.tv_record_title);
                tvAddress = itemView.findViewById(R.id.tv_record_address);
                tvTime = itemView.findViewById(R.id.tv_record_time);
                tvDesc = itemView.findViewById(R.id.tv_record_desc);
            }
        }
    }
}
