/*
 * Shows cat records near the user's current position in a list, once location permission and a
 * single location fix are in place. Permission is checked or requested first. A grant leads to
 * startLocation, whose listener stores myLat and myLng, sets locationObtained and starts
 * loadNearbyAutoRadius at step 0. That search asks the server with wider and wider radii until
 * enough records come back or the last radius is used, and it keeps only one request alive in
 * currentCall. NearbyAdapter binds each record with its distance from the stored position and
 * opens a detail screen on tap.
 */
package help.miaomiao.www;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NearbyFragment extends Fragment {

    /**
     * These views are looked up in onViewCreated and stay null before it, which is why the
     * permission callback checks layoutNoLocation for null.
     */
    private RecyclerView rvNearby;
    private ProgressBar progressLoading;
    private View layoutEmpty;
    private View layoutNoLocation;
    private AMapLocationClient locationClient;
    /**
     * Last successful fix in degrees. A 0 in either coordinate is read as no position by onResume
     * and loadNearbyAutoRadius, so no request is sent before a fix arrives.
     */
    private double myLat = 0, myLng = 0;
    /**
     * Set only in the location listener and kept on the fragment instance, so a new view for the
     * same instance reloads at once instead of asking for location again.
     */
    private boolean locationObtained = false;
    /**
     * Each search request replaces this. Cancelling the earlier call before a new one makes its
     * callback land in onFailure with isCanceled true, where it is ignored.
     */
    private Call<ApiResponse> currentCall;  // 当前请求的Call引用，用于取消

    // 阶梯式搜索半径（米），逐步扩大
    private static final int[] RADIUS_STEPS = {1000, 3000, 5000, 10000, 20000};
    /**
     * Works with RADIUS_STEPS: a step that returns fewer records than this moves on to the next
     * radius. For example, 2 records at 1000 m lead to a search at 3000 m.
     */
    private static final int MIN_DESIRED_COUNT = 5; // 目标最少数量

    /**
     * The launcher has to be a field initializer because result launchers must be registered
     * before the fragment is created. Either fine or approximate (coarse) location is enough.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // The result map may lack a key or hold null, so Boolean.TRUE.equals is
                        // used instead of unboxing, which would throw on null.
                        Boolean fineGranted = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
                        Boolean coarseGranted = permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (Boolean.TRUE.equals(fineGranted) || Boolean.TRUE.equals(coarseGranted)) {
                            startLocation();
                        } else {
                            if (layoutNoLocation != null) {
                                layoutNoLocation.setVisibility(View.VISIBLE);
                                // The message TextView is found inside the no-location layout by
                                // its tag, not by an id.
                                TextView tvMsg = layoutNoLocation.findViewWithTag("loc_text");
                                tvMsg.setText("需要定位权限才能查看附近的喵");
                            }
                        }
                    });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvNearby = view.findViewById(R.id.rv_nearby);
        progressLoading = view.findViewById(R.id.progress_loading);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        layoutNoLocation = view.findViewById(R.id.layout_no_location);

        rvNearby.setLayoutManager(new LinearLayoutManager(requireContext()));

        // 第一次进入：检查权限并获取定位
        if (!locationObtained) {
            // With no stored fix, permission comes first and the search starts only after the
            // location listener fires. With a fix already stored, the list reloads from the
            // smallest radius.
            checkLocationPermission();
        } else {
            // 已有位置，直接加载（使用阶梯式搜索）
            loadNearbyAutoRadius(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 只有定位成功过才自动刷新列表，避免用(0,0)发起请求
        if (locationObtained && myLat != 0 && myLng != 0) {
            // Restarts the stepped search at 1000 m on every resume; any request still in flight
            // is cancelled through currentCall.
            loadNearbyAutoRadius(0);
        }
    }

    private void checkLocationPermission() {
        // Either permission is enough, as in the launcher callback. If one of them is already
        // granted, the system prompt is skipped.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            // The no-location panel is shown while the prompt is open, so the screen is not blank
            // if the user denies.
            layoutNoLocation.setVisibility(View.VISIBLE);
            // Both permissions are requested so the user may choose approximate location.
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    private void startLocation() {
        // The panel stays visible until the listener hides it on a successful fix. After a failed
        // fix or an exception it remains, since nothing else hides it.
        layoutNoLocation.setVisibility(View.VISIBLE);
        try {
            // The client is built on the application context rather than the activity, and
            // onDestroyView releases it.
            locationClient = new AMapLocationClient(requireContext().getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true); // 单次定位
            locationClient.setLocationOption(option);

            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    // A null location or a non-zero error code leaves all state unchanged, so no
                    // search runs and the panel stays up.
                    if (location != null && location.getErrorCode() == 0) {
                        myLat = location.getLatitude();
                        myLng = location.getLongitude();
                        locationObtained = true;
                        // The fix may arrive after the view is gone. The stored position is still
                        // kept for the next view, but the list is only touched while the fragment
                        // is added.
                        if (isAdded() && layoutNoLocation != null) {
                            layoutNoLocation.setVisibility(View.GONE);
                            // 阶梯式搜索（从第 0 档开始即 1000m）
                            loadNearbyAutoRadius(0);
                        }
                    }
                }
            });
            locationClient.startLocation();
        } catch (Exception e) {
            // Any failure while building or starting the client is only logged, and the
            // no-location panel then stays visible.
            e.printStackTrace();
        }
    }

    /**
     * 阶梯式搜索：从小半径开始，不够则自动扩大
     * stepIndex: RADIUS_STEPS 数组的索引
     */
    private void loadNearbyAutoRadius(int stepIndex) {
        // No search runs without an attached fragment or a position; a zero in either coordinate
        // counts as no position.
        if (!isAdded() || myLat == 0 || myLng == 0) return;
        // Guards the array index. RADIUS_STEPS has five entries, so a stepIndex of 5 or more falls
        // back to one last query at the widest radius, 20000 m.
        if (stepIndex >= RADIUS_STEPS.length) {
            // 所有步长都试过了，最后一步无论多少条都展示（可能是空）
            loadNearbyFinal(RADIUS_STEPS[RADIUS_STEPS.length - 1]);
            return;
        }

        int radius = RADIUS_STEPS[stepIndex];
        // 取消上一次请求（避免竞态：旧请求覆盖新结果）
        if (currentCall != null) {
            currentCall.cancel();
        }
        // The loading state is set only on the first step. Later steps leave the spinner shown and
        // the list hidden, so the widening search looks like a single load.
        if (stepIndex == 0) {
            progressLoading.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            rvNearby.setVisibility(View.GONE);
        }

        // The radius is sent in metres together with the stored position.
        currentCall = ApiClient.getService().getNearbyRecords(myLat, myLng, radius);
        currentCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Responses that arrive after the fragment is detached are dropped, because its
                // views may no longer belong to a live screen.
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CatRecord> records = response.body().getData();
                    // A null data list counts as zero records.
                    int count = (records != null) ? records.size() : 0;

                    // Widening stops when enough records came back or this was the last step. For
                    // example, counts of 1, 2 and 4 at 1000, 3000 and 5000 m keep going, while 6
                    // at 10000 m shows those six. At step 4 (20000 m) any count is final, even 0.
                    if (count >= MIN_DESIRED_COUNT || stepIndex >= RADIUS_STEPS.length - 1) {
                        // 数据够了，或者已经是最后一档了
                        progressLoading.setVisibility(View.GONE);
                        if (count > 0) {
                            rvNearby.setVisibility(View.VISIBLE);
                            // A new adapter is built for each result with the position used for
                            // the query, so the distances match the search centre.
                            rvNearby.setAdapter(new NearbyAdapter(records, myLat, myLng));
                        } else {
                            layoutEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 数量太少，扩大范围继续搜
                        loadNearbyAutoRadius(stepIndex + 1);
                    }
                } else {
                    // An HTTP error, a null body or an unsuccessful payload ends the search at
                    // once with the empty view; the search is not retried with a wider radius.
                    progressLoading.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // 被 cancel 时不要刷红屏
                if (!isAdded()) return;
                // A call cancelled by a newer search or by onDestroyView ends here, so it never
                // replaces the current state with the empty view.
                if (call.isCanceled()) return;
                progressLoading.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 最终搜索：不管结果多少都展示
     */
    private void loadNearbyFinal(int radius) {
        // The same single-request rule as the stepped search applies: the earlier call is
        // cancelled before the new one is stored.
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = ApiClient.getService().getNearbyRecords(myLat, myLng, radius);
        currentCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!isAdded()) return;
                // Unlike the stepped search, the spinner is hidden on every response, whatever it
                // contains.
                progressLoading.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CatRecord> records = response.body().getData();
                    if (records != null && !records.isEmpty()) {
                        rvNearby.setVisibility(View.VISIBLE);
                        rvNearby.setAdapter(new NearbyAdapter(records, myLat, myLng));
                    } else {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // 被 cancel 时不要刷红屏
                if (!isAdded()) return;
                if (call.isCanceled()) return;
                progressLoading.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location client is stopped, destroyed and cleared, so a later startLocation builds a
        // fresh one.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        // 取消未完成的网络请求
        if (currentCall != null) {
            // A cancelled call reports through onFailure with isCanceled true, and that callback
            // returns without touching any views.
            currentCall.cancel();
        }
    }

    // ====== 附近列表适配器 ======
    private static class NearbyAdapter extends RecyclerView.Adapter<NearbyAdapter.ViewHolder> {

        private final List<CatRecord> records;
        /**
         * The user's position at query time, used both for the distance label and for the detail
         * extras.
         */
        private final double myLat, myLng;

        NearbyAdapter(List<CatRecord> records, double myLat, double myLng) {
            this.records = records;
            this.myLat = myLat;
            this.myLng = myLng;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_nearby_cat, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            CatRecord record = records.get(position);
            Context context = holder.itemView.getContext();

            // 健康度 Emoji
            holder.tvEmoji.setText(ProfileFragment.getHealthEmoji(record.getHealthLevel()));

            // 名字
            String nickname = record.getCatNickname();
            // A missing or empty nickname falls back to a numbered default; for example, id 42
            // shows 小猫咪 #42.
            holder.tvName.setText(nickname != null && !nickname.isEmpty() ? nickname : "小猫咪 #" + record.getId());

            // 健康标签
            holder.tvHealth.setText(ProfileFragment.getHealthLabel(record.getHealthLevel()));

            // 距离（Haversine）
            double dist = haversine(myLat, myLng, record.getLatitude(), record.getLongitude());
            // Under 1000 m the distance is cut to whole metres, so 850.7 shows 距你 850m. From 1000
            // m on it is shown in kilometres with one decimal, so 2345 shows 距你 2.3km.
            if (dist < 1000) {
                holder.tvDistance.setText(String.format(Locale.CHINA, "距你 %dm", (int) dist));
            } else {
                holder.tvDistance.setText(String.format(Locale.CHINA, "距你 %.1fkm", dist / 1000));
            }

            // 时间
            holder.tvTime.setText(getRelativeTime(record.getTimestamp()));

            // 描述
            if (record.getDescription() != null && !record.getDescription().isEmpty()) {
                holder.tvDesc.setText(record.getDescription());
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                // Hiding has to be explicit, because a recycled holder may still show the
                // description of an earlier record.
                holder.tvDesc.setVisibility(View.GONE);
            }

            // 图片
            String imageUrl = ProfileFragment.getFullImageUrl(record.getImageUrl());
            // A null URL from getFullImageUrl means there is no picture. Each branch sets both the
            // image card and the bottom spacer, so recycled holders never keep the other layout.
            if (imageUrl != null) {
                holder.cardImage.setVisibility(View.VISIBLE);
                holder.viewBottomPadding.setVisibility(View.GONE);  // 隐藏占位块
                // Glide scales the image to fill the view, rounds its corners by 24 pixels and
                // shows the placeholder until loading finishes.
                Glide.with(context).load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)  // 缓存
                        .transform(new CenterCrop(), new RoundedCorners(24))
                        .placeholder(R.drawable.ic_cat_placeholder)
                        .into(holder.ivImage);
            } else {
                holder.cardImage.setVisibility(View.GONE);
                holder.viewBottomPadding.setVisibility(View.VISIBLE);  // 显示占位块
            }

            // 点击进入详情
            holder.itemView.setOnClickListener(v -> {
                // The detail screen gets the record's fields as extras instead of loading it
                // again. A null health level is passed as -1 and a null confidence as -1.0.
                Intent intent = new Intent(context, RecordDetailActivity.class);
                intent.putExtra("record_id", record.getId());
                intent.putExtra("record_image_url", record.getImageUrl());
                intent.putExtra("record_address", record.getAddress());
                intent.putExtra("record_description", record.getDescription());
                intent.putExtra("record_timestamp", record.getTimestamp());
                intent.putExtra("record_health_level", record.getHealthLevel() != null ? record.getHealthLevel() : -1);
                intent.putExtra("record_latitude", record.getLatitude());
                intent.putExtra("record_longitude", record.getLongitude());
                intent.putExtra("record_source", record.getSource());
                intent.putExtra("record_confidence", record.getDetectionConfidence() != null ? record.getDetectionConfidence() : -1.0);
                // The query position is passed along with the record's own coordinates.
                intent.putExtra("my_lat", myLat);
                intent.putExtra("my_lng", myLng);
                context.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvEmoji, tvName, tvHealth, tvDistance, tvTime, tvDesc;
            final MaterialCardView cardImage;
            final ImageView ivImage;
            final View viewBottomPadding;  // 底部占位块引用

            /**
             * Views are looked up once per holder and reused for every record bound to it.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvEmoji = itemView.findViewById(R.id.tv_nearby_emoji);
                tvName = itemView.findViewById(R.id.tv_nearby_name);
                tvHealth = itemView.findViewById(R.id.tv_nearby_health);
                tvDistance = itemView.findViewById(R.id.tv_nearby_distance);
                tvTime = itemView.findViewById(R.id.tv_nearby_time);
                tvDesc = itemView.findViewById(R.id.tv_nearby_desc);
                cardImage = itemView.findViewById(R.id.card_nearby_image);
                ivImage = itemView.findViewById(R.id.iv_nearby_image);
                viewBottomPadding = itemView.findViewById(R.id.view_bottom_padding);
            }
        }

        /**
         * Great-circle distance in metres between two points given in degrees, on a sphere of
         * radius 6371000 m. Here a is the squared half-chord and c the central angle in radians.
         */
        private static double haversine(double lat1, double lon1, double lat2, double lon2) {
            double R = 6371000; // 地球半径（米）
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            return R * c;
        }

        private static String getRelativeTime(long timestamp) {
            // A timestamp in the future gives a negative diff and shows 刚刚.
            long diff = System.currentTimeMillis() - timestamp;
            if (diff < 60_000) return "刚刚";
            // The thresholds are one minute, one hour, one day and one week in milliseconds, and
            // division truncates: 90000 ms shows 1分钟前 and 7200000 ms shows 2小时前.
            if (diff < 3_600_000) return (diff / 60_000) + "分钟前";
            if (diff < 86_400_000) return (diff / 3_600_000) + "小时前";
            if (diff < 604_800_000) return (diff / 86_400_000) + "天前";
            // Anything a week old or older shows only month and day, without the year.
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(timestamp));
        }
    }
}
