package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import help.miaomiao.www.R;

public final class FragmentReportBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as ScrollView rather than
   * View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnChoosePhoto;

  @NonNull
  public final ImageButton btnEditLocation;

  @NonNull
  public final MaterialButton btnFileUpload;

  @NonNull
  public final ImageButton btnRefreshLocation;

  @NonNull
  public final MaterialButton btnScanPhotos;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final MaterialButton btnTakePhoto;

  @NonNull
  public final TextInputEditText etDescription;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final SeekBar seekbarHealth;

  @NonNull
  public final TextView tvDetectionStatus;

  @NonNull
  public final TextView tvHealthLabel;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvLocationSource;

  /**
   * Private, so bind is the only place an instance is built, and it first checks that all fourteen
   * views exist.
   */
  private FragmentReportBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnChoosePhoto, @NonNull ImageButton btnEditLocation,
      @NonNull MaterialButton btnFileUpload, @NonNull ImageButton btnRefreshLocation,
      @NonNull MaterialButton btnScanPhotos, @NonNull MaterialButton btnSubmit,
      @NonNull MaterialButton btnTakePhoto, @NonNull TextInputEditText etDescription,
      @NonNull ImageView ivPhoto, @NonNull SeekBar seekbarHealth,
      @NonNull TextView tvDetectionStatus, @NonNull TextView tvHealthLabel,
      @NonNull TextView tvLocation, @NonNull TextView tvLocationSource) {
    this.rootView = rootView;
    this.btnChoosePhoto = btnChoosePhoto;
    this.btnEditLocation = btnEditLocation;
    this.btnFileUpload = btnFileUpload;
    this.btnRefreshLocation = btnRefreshLocation;
    this.btnScanPhotos = btnScanPhotos;
    this.btnSubmit = btnSubmit;
    this.btnTakePhoto = btnTakePhoto;
    this.etDescription = etDescription;
    this.ivPhoto = ivPhoto;
    this.seekbarHealth = seekbarHealth;
    this.tvDetectionStatus = tvDetectionStatus;
    this.tvHealthLabel = tvHealthLabel;
    this.tvLocation = tvLocation;
    this.tvLocationSource = tvLocationSource;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root has no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while forcing attach to false lets LayoutInflater derive layout params
    // for the root from it; attachment happens in the next step only when asked, and then parent
    // must not be null.
    View root = inflater.inflate(R.layout.fragment_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReportBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this labelled block, skipping the return, and id is left
    // holding the last id tried so the message after the block names the missing view.
    missingId: {
      // The lookup order is alphabetical by id, so when several views are missing, the exception
      // reports only the first in this order, not all of them.
      id = R.id.btn_choose_photo;
      MaterialButton btnChoosePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnChoosePhoto == null) {
        break missingId;
      }

      id = R.id.btn_edit_location;
      ImageButton btnEditLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnEditLocation == null) {
        break missingId;
      }

      id = R.id.btn_file_upload;
      MaterialButton btnFileUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnFileUpload == null) {
        break missingId;
      }

      id = R.id.btn_refresh_location;
      ImageButton btnRefreshLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshLocation == null) {
        break missingId;
      }

      id = R.id.btn_scan_photos;
      MaterialButton btnScanPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPhotos == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_take_photo;
      MaterialButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.et_description;
      TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      // This id constant is shared with any other layout that declares iv_photo; the search is
      // limited to views under rootView, so only this layout's ImageView is found.
      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.seekbar_health;
      SeekBar seekbarHealth = ViewBindings.findChildViewById(rootView, id);
      if (seekbarHealth == null) {
        break missingId;
      }

      id = R.id.tv_detection_status;
      TextView tvDetectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectionStatus == null) {
        break missingId;
      }

      id = R.id.tv_health_label;
      TextView tvHealthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvHealthLabel == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_location_source;
      TextView tvLocationSource = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationSource == null) {
        break missingId;
      }

      // The root is cast to ScrollView; a root of another type throws ClassCastException even
      // though all the children were found.
      return new FragmentReportBinding((ScrollView) rootView, btnChoosePhoto, btnEditLocation,
          btnFileUpload, btnRefreshLocation, btnScanPhotos, btnSubmit, btnTakePhoto,
          etDescription, ivPhoto, seekbarHealth, tvDetectionStatus, tvHealthLabel, tvLocation,
          tvLocationSource);
    }
    // getResourceName returns the package:type/entry form of the id, which is appended to the
    // fixed message; the failure is raised as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
