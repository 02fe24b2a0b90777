/*
 * Starts ScanService, or rejoins a scan already running, and receives its progress and found
 * photos through the ScanCallback methods this activity implements. The photos list backs a
 * two-column grid, and each row offers a checkbox and a tappable health level. Upload sends one
 * createRecord request per selected photo through ApiClient. Each success is stored in
 * SharedPreferences, where ScanService reads it on the next scan. The callback is set in onCreate
 * and cleared in onDestroy, so the service only reaches a live activity.
 */
package help.miaomiao.www;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import help.miaomiao.www.databinding.ItemScanPhotoBinding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 一键扫喵：启动 ScanService 扫描相册，列出识别到猫咪的照片，勾选后批量上报。
 */
public class ScanActivity extends AppCompatActivity implements ScanService.ScanCallback {

    private static final String TAG = "MiaoMiao_Scan";
    /** ScanService.getUploadedUris 读取的已上传 URI 集合 */
    private static final String UPLOADED_PREFS = "scan_uploaded_photos";
    private static final String KEY_UPLOADED_URIS = "uploaded_uris";

    /**
     * Adapter positions are indexes into this list. Every insert or change to it is followed by
     * the matching notify call so the grid stays in step.
     */
    private final List<ScannedPhoto> photos = new ArrayList<>();
    private PhotoAdapter adapter;
    private View layoutScanning, layoutEmpty, layoutBottom;
    private RecyclerView rvPhotos;
    private ProgressBar progressScan;
    private TextView tvScanProgress, tvFoundCount, tvSelectedCount;
    private Button btnUpload;
    private ObjectAnimator magnifierAnimator;
    /**
     * Counts createRecord calls enqueued but not yet answered. While it is above zero the upload
     * button stays disabled, so a second batch cannot start and reset uploadedCount mid-run.
     */
    private int pendingUploads = 0;
    /**
     * Successes in the current batch. It is reset when a batch starts and shown in the toast once
     * pendingUploads falls back to zero.
     */
    private int uploadedCount = 0;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Without ACCESS_MEDIA_LOCATION the scan still runs, but photos come without GPS.
                if (hasReadPermission()) {
                    // Only the read permission decides; the location permission asked for
                    // alongside it may still be refused.
                    startScan();
                } else {
                    Toast.makeText(this, "需要相册权限才能扫喵", Toast.LENGTH_SHORT).show();
                    // Denial closes the screen, because without read access there is nothing to
                    // scan.
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        layoutScanning = findViewById(R.id.layout_scanning);
        layoutEmpty = findViewById(R.id.layout_empty);
        layoutBottom = findViewById(R.id.layout_bottom);
        rvPhotos = findViewById(R.id.rv_photos);
        progressScan = findViewById(R.id.progress_scan);
        tvScanProgress = findViewById(R.id.tv_scan_progress);
        tvFoundCount = findViewById(R.id.tv_found_count);
        tvSelectedCount = findViewById(R.id.tv_selected_count);
        btnUpload = findViewById(R.id.btn_upload);

        // One full turn every 1500 ms, repeated without end. The linear interpolator keeps the
        // speed even across the 360-to-0 wrap.
        magnifierAnimator = ObjectAnimator.ofFloat(findViewById(R.id.iv_magnifier), "rotation", 0f, 360f);
        magnifierAnimator.setDuration(1500);
        magnifierAnimator.setRepeatCount(ValueAnimator.INFINITE);
        magnifierAnimator.setInterpolator(new LinearInterpolator());

        adapter = new PhotoAdapter();
        rvPhotos.setLayoutManager(new GridLayoutManager(this, 2));
        rvPhotos.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // 停止：与通知栏的取消按钮相同，向 ScanService 发送 STOP_SCAN
        findViewById(R.id.btn_stop_scan).setOnClickListener(v ->
                startService(new Intent(this, ScanService.class).setAction(ScanService.ACTION_STOP)));
        // Only photos that pass canSelect are ticked. Already uploaded photos and photos without a
        // location stay unticked.
        findViewById(R.id.btn_select_all).setOnClickListener(v -> {
            for (ScannedPhoto p : photos) {
                if (canSelect(p)) p.setSelected(true);
            }
            adapter.notifyDataSetChanged();
            updateSelectedCount();
        });
        btnUpload.setOnClickListener(v -> uploadSelected());

        // The callback is set before copying the found list, so a photo found in between arrives
        // twice at most, and onFound drops the copy.
        ScanService.setCallback(this);
        // The service keeps scanning when the activity is closed, so reopening shows the progress
        // so far instead of starting over.
        if (ScanService.isRunning()) {
            // 扫描进行中重新打开：先显示已找到的照片
            photos.addAll(ScanService.getFoundPhotos());
            showScanning(true);
            // Replays the service's last counters so the bar and texts are filled before the next
            // progress callback.
            onProgress(ScanService.getScanCurrent(), ScanService.getScanTotal(), ScanService.getScanFoundCount());
        } else if (hasReadPermission()) {
            startScan();
        } else {
            // ACCESS_MEDIA_LOCATION is asked for together with read access because it is what lets
            // the photos' GPS data be read.
            permissionLauncher.launch(new String[]{readPermission(), Manifest.permission.ACCESS_MEDIA_LOCATION});
        }
        // Runs on every branch so the bottom bar and the button state match the list from the
        // start.
        updateSelectedCount();
    }

    private static String readPermission() {
        // From API level TIRAMISU on, image access uses READ_MEDIA_IMAGES; older levels use the
        // storage permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(this, readPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private void startScan() {
        // A fresh scan drops earlier results so they are not mixed with the new ones.
        photos.clear();
        adapter.notifyDataSetChanged();
        // ScanService calls startForeground in onCreate, so it is started as a foreground service.
        startForegroundService(new Intent(this, ScanService.class));
        showScanning(true);
    }

    private void showScanning(boolean scanning) {
        layoutScanning.setVisibility(scanning ? View.VISIBLE : View.GONE);
        if (scanning) {
            magnifierAnimator.start();
        } else {
            magnifierAnimator.cancel();
        }
    }

    @Override
    public void onProgress(int current, int total, int found) {
        // The max is kept at least 1, so a total of 0 gives an empty bar instead of a zero-range
        // one. For example, total 0 and current 0 give max 1 and progress 0.
        progressScan.setMax(Math.max(total, 1));
        progressScan.setProgress(current);
        tvScanProgress.setText("正在扫喵 " + current + "/" + total);
        tvFoundCount.setText("发现 " + found + " 只喵");
    }

    @Override
    public void onFound(ScannedPhoto photo) {
        // This check makes the found-list copy in onCreate and a callback for the same photo add
        // only one row.
        if (photos.contains(photo)) return;
        photos.add(photo);
        // New photos only ever go on the end, so only the last position needs notifying.
        adapter.notifyItemInserted(photos.size() - 1);
        // The count comes from the list itself, so it matches the rows shown.
        tvFoundCount.setText("发现 " + photos.size() + " 只喵");
        updateSelectedCount();
    }

    @Override
    public void onFinished(int totalFound) {
        showScanning(false);
        tvFoundCount.setText("扫喵完成，发现 " + totalFound + " 只喵");
        // The empty view is decided only when the scan ends. While scanning, the list simply
        // grows.
        layoutEmpty.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        rvPhotos.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 已上传或没有位置的照片不能勾选 */
    private static boolean canSelect(ScannedPhoto p) {
        return !p.isUploaded() && p.hasLocation();
    }

    private void updateSelectedCount() {
        int n = 0;
        for (ScannedPhoto p : photos) {
            // Both flags are required, so a photo that became uploaded while still flagged
            // selected is not counted.
            if (p.isSelected() && canSelect(p)) n++;
        }
        layoutBottom.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
        tvSelectedCount.setText("已选 " + n + " 张");
        // The button needs at least one upload-ready selection and no batch in flight.
        btnUpload.setEnabled(n > 0 && pendingUploads == 0);
    }

    /** 逐张上报选中的照片，字段与 ReportFragment 的 createRecord 相同 */
    private void uploadSelected() {
        // ANDROID_ID may be null; the device_id part then falls back to an empty string.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        MediaType text = MediaType.parse("text/plain");
        uploadedCount = 0;
        for (ScannedPhoto p : photos) {
            if (!p.isSelected() || !canSelect(p)) continue;
            byte[] image = readBytes(p);
            // A photo that cannot be read is skipped, already logged by readBytes, and never
            // enters pendingUploads.
            if (image == null) continue;
            // Photos without a taken date are sent with the current time in milliseconds.
            long time = p.hasDate() ? p.getDateTaken() : System.currentTimeMillis();
            // The file name comes from the URI's last segment. For example, a URI ending in /42
            // gives scan_42.jpg.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image",
                    "scan_" + p.getContentUri().getLastPathSegment() + ".jpg",
                    RequestBody.create(image, MediaType.parse("image/*")));
            // The counter rises before enqueue. Callbacks are posted to the main thread, which is
            // busy with this loop, so no answer can bring it to zero before every request is
            // queued.
            pendingUploads++;
            // The parts are positional and must follow the parameter order of
            // ApiService.createRecord; the source is always sent as phone_scan.
            ApiClient.getService().createRecord(
                    RequestBody.create(String.valueOf(p.getLatitude()), text),
                    RequestBody.create(String.valueOf(p.getLongitude()), text),
                    RequestBody.create("", text),
                    RequestBody.create("", text),
                    RequestBody.create(String.valueOf(time), text),
                    RequestBody.create("phone_scan", text),
                    RequestBody.create(String.valueOf(p.getConfidence()), text),
                    RequestBody.create(String.valueOf(p.getHealthLevel()), text),
                    RequestBody.create(deviceId != null ? deviceId : "", text),
                    imagePart).enqueue(new Callback<CreateRecordResponse>() {
                @Override
                public void onResponse(@NonNull Call<CreateRecordResponse> call,
                                       @NonNull Response<CreateRecordResponse> response) {
                    // Success needs a 2xx status, a parsed body and a code of 0; anything else
                    // counts as failed.
                    onUploadDone(p, response.isSuccessful() && response.body() != null
                            && response.body().isSuccess());
                }

                @Override
                public void onFailure(@NonNull Call<CreateRecordResponse> call, @NonNull Throwable t) {
                    // Reached on network or conversion failure; the photo stays selectable so it
                    // can be retried.
                    Log.e(TAG, "上传失败: " + p.getContentUri(), t);
                    onUploadDone(p, false);
                }
            });
        }
        // The label changes only when at least one request went out. Otherwise nothing will ever
        // restore it.
        if (pendingUploads > 0) btnUpload.setText("上传中...");
        // With pendingUploads above zero this disables the button until every answer has come
        // back.
        updateSelectedCount();
    }

    private void onUploadDone(ScannedPhoto p, boolean ok) {
        pendingUploads--;
        if (ok) {
            uploadedCount++;
            // Marking it uploaded makes canSelect false, so the rebind hides its checkbox and it
            // can't be sent twice.
            p.setUploaded(true);
            p.setSelected(false);
            // 记下已上传的 URI，下次扫描时 ScanService 标记为已上传
            SharedPreferences prefs = getSharedPreferences(UPLOADED_PREFS, MODE_PRIVATE);
            // The set is copied because the one returned by getStringSet must not be modified in
            // place.
            Set<String> uris = new HashSet<>(prefs.getStringSet(KEY_UPLOADED_URIS, new HashSet<>()));
            uris.add(p.getContentUri().toString());
            // apply writes in the background; the in-memory preferences already hold the new set
            // for later reads.
            prefs.edit().putStringSet(KEY_UPLOADED_URIS, uris).apply();
        }
        adapter.notifyItemChanged(photos.indexOf(p));
        // The last answer restores the label and reports the batch. For example, 3 sent with 2
        // successes shows 已上传 2 张.
        if (pendingUploads == 0) {
            btnUpload.setText("上传选中");
            Toast.makeText(this, "已上传 " + uploadedCount + " 张", Toast.LENGTH_SHORT).show();
        }
        updateSelectedCount();
    }

    /**
     * Loads the whole photo into memory. It returns null when the resolver gives no stream or any
     * exception occurs, and the caller treats null as a skip.
     */
    private byte[] readBytes(ScannedPhoto p) {
        try (InputStream is = getContentResolver().openInputStream(p.getContentUri())) {
            if (is == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "读取照片失败: " + p.getContentUri(), e);
            return null;
        }
    }

    /**
     * Removes this activity as the callback that ScanService was handed in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        magnifierAnimator.cancel();
        ScanService.setCallback(null);
    }

    /**
     * An inner class, so it reads the activity's photos list and calls updateSelectedCount
     * directly.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

        /**
         * A single formatter per adapter, used only from binding on the main thread. It formats in
         * the device's default time zone.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(ItemScanPhotoBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ScannedPhoto p = photos.get(position);
            ItemScanPhotoBinding b = holder.binding;
            // The placeholder shows while Glide loads the image from its content URI.
            Glide.with(b.ivPhoto).load(p.getContentUri()).centerCrop()
                    .placeholder(R.drawable.ic_cat_placeholder).into(b.ivPhoto);
            // The taken date is in epoch milliseconds, printed to the minute.
            b.tvDate.setText(p.hasDate() ? sdf.format(new Date(p.getDateTaken())) : "日期未知");
            // Five decimals, so 31.230416 shows as 31.23042.
            b.tvLocation.setText(p.hasLocation()
                    ? String.format(Locale.CHINA, "%.5f, %.5f", p.getLatitude(), p.getLongitude())
                    : "无位置信息，无法上传");
            b.tvHealth.setText(ProfileFragment.getHealthEmoji(p.getHealthLevel()) + " "
                    + ProfileFragment.getHealthLabel(p.getHealthLevel()));
            b.tvUploaded.setVisibility(p.isUploaded() ? View.VISIBLE : View.GONE);
            // Photos that can't be uploaded show no checkbox at all instead of a disabled one.
            b.cbSelect.setVisibility(canSelect(p) ? View.VISIBLE : View.GONE);
            // The listener below is a click listener, so setting the state here while binding
            // doesn't fire it.
            b.cbSelect.setChecked(p.isSelected());
            // By the time the click arrives, the checkbox has already toggled, so its state is
            // copied into the photo.
            b.cbSelect.setOnClickListener(v -> {
                p.setSelected(b.cbSelect.isChecked());
                updateSelectedCount();
            });
            // 点击健康状况循环切换 0~4
            b.tvHealth.setOnClickListener(v -> {
                // Cycles through 0 to 4. For example, 3 becomes 4 and 4 wraps to 0.
                p.setHealthLevel((p.getHealthLevel() + 1) % 5);
                // The holder's current position is used instead of the one captured at bind time,
                // which may be stale after inserts.
                notifyItemChanged(holder.getBindingAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        /**
         * Keeps the generated binding so binding a row needs no view lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final ItemScanPhotoBinding binding;

            ViewHolder(ItemScanPhotoBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
