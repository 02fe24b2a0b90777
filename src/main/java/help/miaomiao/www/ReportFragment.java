/*
 * Lets the user attach a photo from the camera, the gallery or the document picker, runs the
 * CatDetector on it, finds a position, and sends a report through ApiClient as a multipart
 * request. Each image launcher sets photoUri and calls runCatDetection, which sets
 * lastDetectionHasCat and lastDetectionConfidence; gallery and document images also call
 * tryExtractExifLocation. The position lives in currentLat/currentLng and is written by the GPS
 * listener, by photo EXIF or by the search dialog. updateLocationSource stops a running GPS
 * request when another source takes over. onSubmitClicked may ask for confirmation before
 * submitRecord, which needs a non-zero position and resets the form after a successful response.
 */
package help.miaomiao.www;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import help.miaomiao.catdetect.CatDetector;
import help.miaomiao.catdetect.DetectionResult;
import help.miaomiao.www.databinding.FragmentReportBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 上报 Fragment：拍照/选图 → 猫咪检测 → 获取定位 → 填写表单 → 提交到服务端
 * 检测到猫咪即可上报，未检测到时弹出提示让用户确认。
 */
public class ReportFragment extends Fragment {

    private static final String TAG = "MiaoMiao_Report";

    /**
     * Valid between onCreateView and onDestroyView, which sets it to null; the geocode and network
     * callbacks check isAdded or null before using it.
     */
    private FragmentReportBinding binding;
    /**
     * The one-shot client made by startLocation; updateLocationSource stops it for the photo and
     * manual sources, and the refresh button destroys it and builds a new one.
     */
    private AMapLocationClient locationClient;
    /**
     * The image that will be uploaded; null means the report is sent without an image, and it also
     * decides whether onSubmitClicked asks about a missing cat.
     */
    private Uri photoUri;
    /** Where the camera writes its picture; see takePictureLauncher. */
    private Uri cameraUri;
    /** The JPEG copy being uploaded, deleted when the request ends. */
    private File uploadFile;
    /**
     * Shared by all three location sources, so the last writer wins; both values at zero means no
     * position, which submitRecord refuses and the refresh button restores.
     */
    private double currentLat = 0;
    private double currentLng = 0;

    /** 猫咪检测器 */
    private CatDetector catDetector;
    /** 最近一次检测的置信度 */
    private float lastDetectionConfidence = 0f;
    /** 最近检测是否识别到了猫咪 */
    private boolean lastDetectionHasCat = false;

    /** 猫咪健康程度 0~4（默认2=状况一般） */
    private int healthLevel = 2;
    /**
     * Indexed directly by seek bar progress, so the bar's range must stay 0 to 4; index 2 is the
     * default the form is reset to.
     */
    private static final String[] HEALTH_LABELS = {"情况危急", "状态较差", "状况一般", "状态尚可", "活蹦乱跳"};

    /** 位置来源：0=GPS定位, 1=照片EXIF, 2=手动选择 */
    private int locationSource = 0;
    /**
     * Indexed by the LOC_SOURCE_* constants below, so their values must match these positions.
     */
    private static final String[] LOC_SOURCE_LABELS = {"GPS定位", "照片位置", "手动选择"};
    private static final int LOC_SOURCE_GPS = 0;
    private static final int LOC_SOURCE_PHOTO = 1;
    private static final int LOC_SOURCE_MANUAL = 2;

    /**
     * If both permissions are denied, nothing starts and currentLat/currentLng stay zero, so
     * submitRecord keeps refusing until a photo or a manual choice gives a position.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Location starts when fine or approximate (coarse) location is granted.
                Boolean fine = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean coarse = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (Boolean.TRUE.equals(fine) || Boolean.TRUE.equals(coarse)) {
                    startLocation();
                }
            });

    /**
     * Camera photos skip tryExtractExifLocation, so the GPS or manually chosen position is kept
     * for them.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                // TakePicture only reports success, so takePhoto keeps the URI in cameraUri. It
                // becomes the photo only when a picture was taken; a cancel keeps the earlier one.
                if (success && cameraUri != null) {
                    photoUri = cameraUri;
                    binding.ivPhoto.setVisibility(View.VISIBLE);
                    binding.ivPhoto.setImageURI(photoUri);
                    runCatDetection(photoUri);
                }
            });

    /**
     * Unlike the camera path, a picked image can move the position to its EXIF coordinates before
     * detection runs; a cancelled pick returns null and changes nothing.
     */
    private final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    photoUri = uri;
                    binding.ivPhoto.setVisibility(View.VISIBLE);
                    binding.ivPhoto.setImageURI(uri);
                    // 尝试读取照片 EXIF GPS 位置信息
                    tryExtractExifLocation(uri);
                    runCatDetection(uri);
                }
            });

    /** 文件上传 Launcher：用于系统文件选择器 */
    private final ActivityResultLauncher<String[]> fileUploadLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // OpenDocument takes an array of MIME types, hence the String[] launch argument;
                // handling is the same as for pickImageLauncher.
                if (uri != null) {
                    photoUri = uri;
                    binding.ivPhoto.setVisibility(View.VISIBLE);
                    binding.ivPhoto.setImageURI(uri);
                    // 尝试读取照片 EXIF GPS 位置信息
                    tryExtractExifLocation(uri);
                    runCatDetection(uri);
                }
            });

    /** 文件上传前请求 ACCESS_MEDIA_LOCATION 权限（Android 10+ EXIF GPS 读取需要） */
    private final ActivityResultLauncher<String> mediaLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // 无论是否授权都打开文件选择器，有权限时才能读取 EXIF GPS
                fileUploadLauncher.launch(new String[]{"image/*"});
            });

    /**
     * A denial does nothing further; only a grant goes on to takePhoto.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    takePhoto();
                }
            });

    /**
     * Only inflates the layout; all listener wiring waits for onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentReportBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Builds the detector, wires every control, then checks location permission last so a location
     * request starts once the view exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化猫咪检测器
        catDetector = new CatDetector(requireContext());

        // CAMERA is requested only when it is not yet held; the permission callback then calls
        // takePhoto itself.
        binding.btnTakePhoto.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });

        // GetContent needs no runtime permission here; the chosen URI goes to pickImageLauncher.
        binding.btnChoosePhoto.setOnClickListener(v -> pickImageLauncher.launch("image/*"));

        // 文件上传：请求媒体位置权限后用系统文件选择器
        binding.btnFileUpload.setOnClickListener(v -> {
            // Android 10+ 需要 ACCESS_MEDIA_LOCATION 权限才能读取照片 EXIF GPS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mediaLocationPermissionLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION);
                    return; // 等权限回调后再打开选择器
                }
            }
            // Below Android 10, or with the permission already held, the picker opens at once.
            fileUploadLauncher.launch(new String[]{"image/*"});
        });

        // Goes through onSubmitClicked so that the no-cat confirmation is applied first.
        binding.btnSubmit.setOnClickListener(v -> onSubmitClicked());

        // 打开照片扫描页面
        binding.btnScanPhotos.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), ScanActivity.class));
        });

        // 健康程度滑块
        binding.seekbarHealth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is used as an index into HEALTH_LABELS and is later sent as the health
                // field by submitRecord.
                healthLevel = progress;
                binding.tvHealthLabel.setText(HEALTH_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 刷新定位：重新获取当前 GPS 位置
        binding.btnRefreshLocation.setOnClickListener(v -> {
            // Zeroing the coordinates makes submitRecord refuse to send until the new fix arrives,
            // so an earlier photo or manual position is not sent under the GPS label.
            currentLat = 0;
            currentLng = 0;
            binding.tvLocation.setText(R.string.report_location_getting);
            // With the GPS source, updateLocationSource does not stop any client, so setting it
            // here does not interfere with the restart below.
            updateLocationSource(LOC_SOURCE_GPS);
            // 停止并重启定位
            if (locationClient != null) {
                // The old client is stopped, destroyed and dropped so that startLocation can
                // create a fresh one-shot client.
                locationClient.stopLocation();
                locationClient.onDestroy();
                locationClient = null;
            }
            startLocation();
        });

        // 手动编辑地址：点击地址或编辑按钮弹出搜索对话框
        binding.tvLocation.setOnClickListener(v -> showLocationSearchDialog());
        binding.btnEditLocation.setOnClickListener(v -> showLocationSearchDialog());

        // Runs on every view creation, so coming back to this screen starts a new location
        // request.
        checkLocationAndStart();
    }

    // ==================== 猫咪检测逻辑 ====================

    /**
     * 对选中/拍摄的图片运行猫咪检测
     */
    private void runCatDetection(Uri imageUri) {
        // When the model isn't loaded the badge is hidden and the state reset; onSubmitClicked
        // also checks isInitialized, so no confirmation is shown in that case.
        if (!catDetector.isInitialized()) {
            Log.w(TAG, "猫咪检测器未初始化，跳过检测");
            binding.tvDetectionStatus.setVisibility(View.GONE);
            lastDetectionHasCat = false;
            lastDetectionConfidence = 0f;
            return;
        }

        try {
            // 从 URI 加载 Bitmap
            InputStream is = requireContext().getContentResolver().openInputStream(imageUri);
            // A null stream or an image that can't be decoded returns early and leaves the
            // previous detection state and badge untouched.
            if (is == null) return;
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap == null) return;

            List<DetectionResult> results = catDetector.detect(bitmap);
            // The bitmap is recycled right after detect returns, so detect must not keep a
            // reference to it.
            bitmap.recycle();

            if (!isAdded()) return; // Fragment 可能已销毁

            // Any non-empty result counts as a cat; the confidence comes from the first entry, so
            // the order of the results decides what is sent as confidence.
            if (!results.isEmpty()) {
                lastDetectionHasCat = true;
                lastDetectionConfidence = results.get(0).getConfidence();
                binding.tvDetectionStatus.setVisibility(View.VISIBLE);
                binding.tvDetectionStatus.setBackgroundResource(R.drawable.detection_badge_bg);
                binding.tvDetectionStatus.setText("已识别到猫咪 ✓");
                Log.d(TAG, "检测到猫咪，置信度: " + lastDetectionConfidence);
            } else {
                lastDetectionHasCat = false;
                lastDetectionConfidence = 0f;
                binding.tvDetectionStatus.setVisibility(View.VISIBLE);
                // 用半透明橙色背景
                binding.tvDetectionStatus.setBackgroundColor(0xCCFF9800);
                binding.tvDetectionStatus.setText("未识别到猫咪");
                Log.d(TAG, "未检测到猫咪");
            }
        } catch (Exception e) {
            Log.e(TAG, "猫咪检测失败", e);
            // Any failure is treated as no cat, but the badge is hidden rather than shown in
            // orange.
            lastDetectionHasCat = false;
            lastDetectionConfidence = 0f;
            binding.tvDetectionStatus.setVisibility(View.GONE);
        }
    }

    // ==================== 照片 EXIF 位置提取 ====================

    /**
     * 尝试从照片的 EXIF 中提取 GPS 坐标
     * 如果照片包含位置信息则自动填入坐标和反地理编码地址
     */
    private void tryExtractExifLocation(Uri imageUri) {
        // Every failure is only logged; the current position and location source then stay as they
        // were.
        try {
            // Android 10+ 通过 MediaStore.setRequireOriginal 获取原始 URI 以读取 GPS 信息
            Uri targetUri = imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    targetUri = MediaStore.setRequireOriginal(imageUri);
                } catch (Exception e) {
                    // 失败时回落到原 URI
                    targetUri = imageUri;
                }
            }

            // 尝试通过 target URI 获取 InputStream；失败则回落到原始 URI
            InputStream is;
            try {
                is = requireContext().getContentResolver().openInputStream(targetUri);
            } catch (Exception e) {
                is = requireContext().getContentResolver().openInputStream(imageUri);
            }

            if (is == null) return;

            ExifInterface exif;
            // The stream can be closed in finally because ExifInterface reads the data it needs
            // while being constructed; getLatLong below works from that parsed data.
            try {
                exif = new ExifInterface(is);
            } finally {
                is.close();
            }
            double[] latLong = exif.getLatLong();

            // A zero latitude or a zero longitude is treated as missing; for example, a photo
            // tagged 31.2, 0.0 is ignored and the current position is kept.
            if (latLong != null && latLong[0] != 0 && latLong[1] != 0) {
                currentLat = latLong[0];
                currentLng = latLong[1];
                // Switching to the photo source before geocoding stops a pending GPS fix, which
                // would otherwise overwrite these coordinates and the address text.
                updateLocationSource(LOC_SOURCE_PHOTO);
                // 反地理编码获取地址描述
                reverseGeocode(currentLat, currentLng);
                Log.d(TAG, "照片EXIF GPS: " + currentLat + ", " + currentLng);
            } else {
                Log.d(TAG, "照片无EXIF GPS信息");
            }
        } catch (Exception e) {
            Log.e(TAG, "读取EXIF失败", e);
        }
    }

    /**
     * 更新位置来源标识
     */
    private void updateLocationSource(int source) {
        locationSource = source;
        // A place from a photo or picked by hand stays: a pending GPS fix or failure must not
        // replace it. The refresh button starts a new client.
        if (source != LOC_SOURCE_GPS && locationClient != null) {
            locationClient.stopLocation();
        }
        // binding is null between onDestroyView and the next onCreateView, so the label is only
        // updated while a view exists.
        if (binding != null) {
            binding.tvLocationSource.setText(LOC_SOURCE_LABELS[source]);
        }
    }

    // ==================== 反地理编码 ====================

    /**
     * 使用高德地图反地理编码将经纬度转换为可读地址
     */
    private void reverseGeocode(double lat, double lng) {
        // Returns at once and the address arrives later in onRegeocodeSearched; each call builds
        // its own GeocodeSearch, so whichever reply arrives last sets the text.
        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(requireContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    if (!isAdded() || binding == null) return;
                    // Any code other than 1000, a missing result or a blank formatted address
                    // falls through to the coordinate text below.
                    if (rCode == 1000 && result != null
                            && result.getRegeocodeAddress() != null) {
                        String address = result.getRegeocodeAddress().getFormatAddress();
                        if (address != null && !address.isEmpty()) {
                            binding.tvLocation.setText(address);
                            return;
                        }
                    }
                    // 反地理编码失败时显示坐标
                    binding.tvLocation.setText(String.format("%.6f, %.6f", lat, lng));
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {
                    // 不需要地理编码（地址→坐标）
                }
            });
            RegeocodeQuery query = new RegeocodeQuery(
                    new LatLonPoint(lat, lng), 200, "autonavi");
            geocodeSearch.getFromLocationAsyn(query);
        } catch (Exception e) {
            Log.e(TAG, "逆地理编码失败", e);
            if (binding != null) {
                // This coordinate text matches the pattern that submitRecord strips, so a failed
                // lookup sends an empty location description.
                binding.tvLocation.setText(String.format("%.6f, %.6f", lat, lng));
            }
        }
    }

    /**
     * 显示地点搜索对话框，用户输入关键词后搜索 POI 列表，选择后更新位置
     */
    private void showLocationSearchDialog() {
        // Builds the dialog in code: a search box above a list of fixed height, with tipResults
        // kept in step with the adapter rows so that a clicked position maps back to its Tip.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("搜索地点");

        // 构建搜索 UI
        android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        // 搜索输入框
        android.widget.EditText searchInput = new android.widget.EditText(requireContext());
        searchInput.setHint("输入地点名称搜索...");
        searchInput.setSingleLine(true);
        layout.addView(searchInput);

        // 搜索结果列表
        ListView resultList = new ListView(requireContext());
        // 300 dp tall; at density 3.0 that is 900 px.
        int listHeight = (int) (300 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout.LayoutParams listParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, listHeight);
        resultList.setLayoutParams(listParams);
        layout.addView(resultList);

        // tipResults and the adapter are cleared and filled together everywhere below, so row i
        // shows tipResults[i].
        List<Tip> tipResults = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>());
        resultList.setAdapter(adapter);

        builder.setView(layout);
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();

        // 输入变化时搜索
        final android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // A one-element array lets the anonymous watcher replace the pending Runnable, since
        // captured locals must be effectively final.
        final Runnable[] pendingSearch = {null};

        searchInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // 取消上一次待执行的搜索，实现防抖（300ms）
                if (pendingSearch[0] != null) {
                    // Each edit cancels the previous delayed search; typing "park" quickly posts
                    // four searches, but only the last one runs.
                    searchHandler.removeCallbacks(pendingSearch[0]);
                }
                String query = s.toString().trim();
                if (query.isEmpty()) {
                    tipResults.clear();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
                pendingSearch[0] = () -> {
                    try {
                        InputtipsQuery inputQuery = new InputtipsQuery(query, "");
                        // setCityLimit(false) leaves the tips unrestricted by city.
                        inputQuery.setCityLimit(false);
                        Inputtips inputtips = new Inputtips(requireContext(), inputQuery);
                        inputtips.setInputtipsListener((tips, statusCode) -> {
                            // Replies that arrive after the fragment is detached are dropped
                            // without touching the list.
                            if (!isAdded()) return;
                            tipResults.clear();
                            adapter.clear();
                            if (statusCode == 1000 && tips != null) {
                                for (Tip tip : tips) {
                                    // 只显示有坐标的结果
                                    if (tip.getPoint() != null) {
                                        tipResults.add(tip);
                                        String displayName = tip.getName();
                                        String address = tip.getAddress();
                                        // An address of "[]" is treated as empty and not shown.
                                        if (address != null && !address.isEmpty() && !"[]".equals(address)) {
                                            displayName += "\n" + address;
                                        }
                                        adapter.add(displayName);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        });
                        inputtips.requestInputtipsAsyn();
                    } catch (Exception e) {
                        Log.e(TAG, "POI搜索失败", e);
                    }
                };
                searchHandler.postDelayed(pendingSearch[0], 300);
            }
        });

        // 选择搜索结果后更新位置
        resultList.setOnItemClickListener((parent, view, position, id) -> {
            // Rows and tipResults stay aligned, so this check only matters if the list changed
            // between drawing and the click.
            if (position < tipResults.size()) {
                Tip tip = tipResults.get(position);
                // getPoint is non-null here because tips without a point were never added to
                // tipResults.
                LatLonPoint point = tip.getPoint();
                currentLat = point.getLatitude();
                currentLng = point.getLongitude();
                String displayName = tip.getName();
                String address = tip.getAddress();
                if (address != null && !address.isEmpty() && !"[]".equals(address)) {
                    // Unlike the two-line list row, the chosen place shows as "name (address)";
                    // this text is later sent as the location description.
                    displayName += " (" + address + ")";
                }
                binding.tvLocation.setText(displayName);
                // The manual source also stops any pending GPS fix, so a late fix does not
                // overwrite this choice.
                updateLocationSource(LOC_SOURCE_MANUAL);
                dialog.dismiss();
                Log.d(TAG, "手动选择位置: " + currentLat + ", " + currentLng + " - " + tip.getName());
            }
        });

        dialog.show();
    }

    // ==================== 提交逻辑 ====================

    /**
     * 检测完成后的提交逻辑
     * 如果未识别到猫咪，弹出确认对话框让用户决定是否继续提交
     */
    private void onSubmitClicked() {
        // 如果有图片但未检测到猫咪，弹出确认提示
        if (photoUri != null && !lastDetectionHasCat && catDetector.isInitialized()) {
            // Confirmation is shown only when a photo is attached, the model is loaded and no cat
            // was found; without a photo the report goes straight to submitRecord.
            new AlertDialog.Builder(requireContext())
                    .setTitle("提示")
                    .setMessage("未识别到猫咪，确认上传？")
                    .setPositiveButton("确认上传", (dialog, which) -> submitRecord())
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            submitRecord();
        }
    }

    /** 检查定位权限并启动定位 */
    private void checkLocationAndStart() {
        // Either fine or coarse permission is enough; otherwise both are requested, and the
        // launcher callback starts location if either is granted.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /** 启动高德定位 */
    private void startLocation() {
        try {
            // A new client is built on each call; setOnceLocation(true) below makes it deliver a
            // single fix.
            locationClient = new AMapLocationClient(requireContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            locationClient.setLocationOption(option);
            // The listener writes currentLat/currentLng directly without changing locationSource;
            // updateLocationSource stops this client when the photo or manual source takes over.
            locationClient.setLocationListener(location -> {
                if (location != null && location.getErrorCode() == 0) {
                    currentLat = location.getLatitude();
                    currentLng = location.getLongitude();
                    // 优先使用高德 API 返回的结构化地址
                    String address = location.getAddress();
                    // The coordinate fallback matches the pattern that submitRecord clears, so
                    // only a real address is sent as the location description.
                    if (address != null && !address.isEmpty()) {
                        binding.tvLocation.setText(address);
                    } else {
                        // 地址为空时显示坐标
                        binding.tvLocation.setText(String.format("%.6f, %.6f", currentLat, currentLng));
                    }
                } else {
                    Log.e(TAG, "定位失败: errorCode=" + (location != null ? location.getErrorCode() : -1)
                            + ", detail=" + (location != null ? location.getLocationDetail() : "location is null"));
                    // A failure leaves the previous coordinates, which are zero on a first start
                    // or after refresh, so submission stays blocked until another source gives a
                    // position.
                    binding.tvLocation.setText("定位失败，请重试");
                }
            });
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
            binding.tvLocation.setText("定位初始化失败");
        }
    }

    /** 跳转系统相机拍照 */
    private void takePhoto() {
        try {
            // A timestamped name in the cache dir gives each shot its own file; the camera writes
            // into it through the content URI.
            File photoFile = new File(requireContext().getCacheDir(),
                    "photo_" + System.currentTimeMillis() + ".jpg");
            cameraUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", photoFile);
            takePictureLauncher.launch(cameraUri);
        } catch (Exception e) {
            // Any failure while building the URI or launching the camera ends with a short toast
            // and leaves photoUri unchanged.
            Toast.makeText(requireContext(), "无法启动相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提交记录到服务端
     * 构建 multipart/form-data 请求，支持有图和无图两种方式
     */
    private void submitRecord() {
        Log.d(TAG, "submitRecord: 开始提交");
        Log.d(TAG, "submitRecord: lat=" + currentLat + ", lng=" + currentLng);

        // Both coordinates exactly zero means no position yet; the button is disabled only after
        // this check, so the early return needs no re-enabling.
        if (currentLat == 0 && currentLng == 0) {
            Log.w(TAG, "submitRecord: 位置信息为空，取消提交");
            Toast.makeText(requireContext(), R.string.report_location_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until one of the callbacks below runs, which blocks a second
        // submission while one is in flight.
        binding.btnSubmit.setEnabled(false);
        binding.btnSubmit.setText("提交中...");

        // 构建 multipart 请求体
        String desc = binding.etDescription.getText() != null
                ? binding.etDescription.getText().toString().trim() : "";
        String locDesc = binding.tvLocation.getText().toString();
        // 过滤坐标格式，不当作地址
        if (locDesc.matches("^-?\\d+\\.\\d+,\\s*-?\\d+\\.\\d+$")) {
            // For example "31.230000, 121.470000", the fallback text from the location and geocode
            // code, becomes an empty description here.
            locDesc = "";
        }
        // The time sent is the moment of submission, not when the photo was taken.
        long captureTime = System.currentTimeMillis();

        RequestBody latBody = RequestBody.create(String.valueOf(currentLat), MediaType.parse("text/plain"));
        RequestBody lngBody = RequestBody.create(String.valueOf(currentLng), MediaType.parse("text/plain"));
        RequestBody descBody = RequestBody.create(desc, MediaType.parse("text/plain"));
        RequestBody locDescBody = RequestBody.create(locDesc, MediaType.parse("text/plain"));
        RequestBody timeBody = RequestBody.create(String.valueOf(captureTime), MediaType.parse("text/plain"));

        // 来源标记为 phone_manual
        String source = "phone_manual";
        RequestBody sourceBody = RequestBody.create(source, MediaType.parse("text/plain"));
        // The confidence from the last detection; it is 0 when no cat was found, the model wasn't
        // loaded or detection failed.
        RequestBody confBody = RequestBody.create(String.valueOf(lastDetectionConfidence), MediaType.parse("text/plain"));
        RequestBody healthBody = RequestBody.create(String.valueOf(healthLevel), MediaType.parse("text/plain"));

        // 获取设备 ID
        String deviceId = Settings.Secure.getString(requireContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is sent as an empty field rather than left out.
        RequestBody deviceIdBody = RequestBody.create(deviceId != null ? deviceId : "", MediaType.parse("text/plain"));

        // 构建图片部分（如果有）
        Call<CreateRecordResponse> call;
        // An image that can't be decoded (uriToFile returns null) falls back to the no-image
        // request instead of failing the submission.
        if (photoUri != null) {
            File imageFile = uriToFile(photoUri);
            if (imageFile != null) {
                uploadFile = imageFile;
                RequestBody imageBody = RequestBody.create(imageFile, MediaType.parse("image/*"));
                MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                        "image", imageFile.getName(), imageBody);
                call = ApiClient.getService().createRecord(
                        latBody, lngBody, descBody, locDescBody, timeBody,
                        sourceBody, confBody, healthBody, deviceIdBody, imagePart);
            } else {
                call = ApiClient.getService().createRecordNoImage(
                        latBody, lngBody, descBody, locDescBody, timeBody,
                        sourceBody, confBody, healthBody, deviceIdBody);
            }
        } else {
            call = ApiClient.getService().createRecordNoImage(
                    latBody, lngBody, descBody, locDescBody, timeBody,
                    sourceBody, confBody, healthBody, deviceIdBody);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they update views
        // directly.
        call.enqueue(new Callback<CreateRecordResponse>() {
            @Override
            public void onResponse(@NonNull Call<CreateRecordResponse> call,
                                   @NonNull Response<CreateRecordResponse> response) {
                Log.d(TAG, "onResponse: HTTP状态码=" + response.code());
                // The temp file is deleted before the isAdded check, so it is removed even when
                // the fragment is gone.
                if (uploadFile != null) uploadFile.delete();
                if (!isAdded()) return;
                binding.btnSubmit.setEnabled(true);
                binding.btnSubmit.setText(R.string.report_submit);

                // Success needs an HTTP 2xx, a parsed body and isSuccess() true; anything else
                // only shows the failure toast and keeps the form as it is.
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {

                    Toast.makeText(requireContext(), R.string.report_submit_success, Toast.LENGTH_SHORT).show();
                    // 清空表单
                    binding.etDescription.setText("");
                    binding.ivPhoto.setVisibility(View.GONE);
                    binding.ivPhoto.setImageURI(null);
                    binding.tvDetectionStatus.setVisibility(View.GONE);
                    // With photoUri cleared, the next submit without a new image goes out as a
                    // no-image record and skips the no-cat prompt; the position and location text
                    // are kept.
                    photoUri = null;
                    lastDetectionHasCat = false;
                    lastDetectionConfidence = 0f;
                    // 重置健康程度
                    healthLevel = 2;
                    // setProgress fires onProgressChanged only when the value changes, so the
                    // explicit label below also covers the case where the bar was already at 2.
                    binding.seekbarHealth.setProgress(2);
                    binding.tvHealthLabel.setText(HEALTH_LABELS[2]);
                } else {
                    Toast.makeText(requireContext(), R.string.report_submit_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<CreateRecordResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "onFailure: 网络请求失败", t);
                if (uploadFile != null) uploadFile.delete();
                if (!isAdded()) return;
                // The button is re-enabled and the form is kept, so the user can retry the same
                // report.
                binding.btnSubmit.setEnabled(true);
                binding.btnSubmit.setText(R.string.report_submit);
                Toast.makeText(requireContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 将 Uri 指向的图片转换为临时 File
     * 解码后重新压缩为 JPEG
     */
    private File uriToFile(Uri uri) {
        // Re-encoding writes only pixels, so the original EXIF data, location included, is not
        // uploaded; every failure returns null, which submitRecord treats as no image.
        try {
            InputStream is = requireContext().getContentResolver().openInputStream(uri);
            if (is == null) return null;

            // 先解码为 Bitmap
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(is);
            is.close();

            if (bitmap == null) {
                Log.e(TAG, "uriToFile: 无法解码图片（可能是视频文件）");
                return null;
            }

            // 统一压缩为 JPEG 临时文件
            String fileName = "upload_" + System.currentTimeMillis() + ".jpg";
            // The "upload_" prefix keeps this copy apart from the "photo_" camera files in the
            // same cache dir.
            File tempFile = new File(requireContext().getCacheDir(), fileName);

            FileOutputStream fos = new FileOutputStream(tempFile);
            // JPEG quality 90 of 100, written from the fully decoded bitmap at its original
            // resolution.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            bitmap.recycle();

            Log.d(TAG, "uriToFile: 转换完成，大小=" + (tempFile.length() / 1024) + "KB");
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location client and detector are released here because onViewCreated creates new
        // ones for each view.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (catDetector != null) {
            catDetector.close();
        }
        // The geocode callback and updateLocationSource check for this null so they don't touch a
        // destroyed view.
        binding = null;
    }
}
