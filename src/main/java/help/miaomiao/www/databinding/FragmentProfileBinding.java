package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import help.miaomiao.www.R;

public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvRecords;

  @NonNull
  public final Slider sliderDistance;

  @NonNull
  public final MaterialSwitch switchAlert;

  @NonNull
  public final TextView tvAlertDistance;

  @NonNull
  public final TextView tvEmpty;

  private FragmentProfileBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvRecords, @NonNull Slider sliderDistance,
      @NonNull MaterialSwitch switchAlert, @NonNull TextView tvAlertDistance,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.rvRecords = rvRecords;
    this.sliderDistance = sliderDistance;
    this.switchAlert = switchAlert;
    this.tvAlertDistance = tvAlertDistance;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the returned root has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to inflate only for layout-param generation; attaching is decided by
    // attachToParent, and a true value with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order: rv_records, slider_distance, switch_alert,
    // tv_alert_distance, tv_empty. If, for example, only switch_alert is absent, the first two
    // succeed and the exception names switch_alert.
    missingId: {
      id = R.id.rv_records;
      RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
      if (rvRecords == null) {
        break missingId;
      }

      id = R.id.slider_distance;
      Slider sliderDistance = ViewBindings.findChildViewById(rootView, id);
      if (sliderDistance == null) {
        break missingId;
      }

      id = R.id.switch_alert;
      MaterialSwitch switchAlert = ViewBindings.findChildViewById(rootView, id);
      if (switchAlert == null) {
        break missingId;
      }

      id = R.id.tv_alert_distance;
      TextView tvAlertDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertDistance == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of any other type fails here after every child
      // lookup has succeeded.
      return new FragmentProfileBinding((LinearLayout) rootView, rvRecords, sliderDistance,
          switchAlert, tvAlertDistance, tvEmpty);
    }
    // getResourceName converts the int id into its package:type/entry name for the message; the
    // exception type is NullPointerException even though nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
