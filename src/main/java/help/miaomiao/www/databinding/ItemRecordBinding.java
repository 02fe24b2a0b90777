package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import help.miaomiao.www.R;

public final class ItemRecordBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivRecordThumb;

  @NonNull
  public final TextView tvHealthEmoji;

  @NonNull
  public final TextView tvRecordAddress;

  @NonNull
  public final TextView tvRecordDesc;

  @NonNull
  public final TextView tvRecordTime;

  @NonNull
  public final TextView tvRecordTitle;

  /**
   * Private, so every instance passes through bind's checks before its fields are assigned.
   */
  private ItemRecordBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivRecordThumb,
      @NonNull TextView tvHealthEmoji, @NonNull TextView tvRecordAddress,
      @NonNull TextView tvRecordDesc, @NonNull TextView tvRecordTime,
      @NonNull TextView tvRecordTitle) {
    this.rootView = rootView;
    this.ivRecordThumb = ivRecordThumb;
    this.tvHealthEmoji = tvHealthEmoji;
    this.tvRecordAddress = tvRecordAddress;
    this.tvRecordDesc = tvRecordDesc;
    this.tvRecordTime = tvRecordTime;
    this.tvRecordTitle = tvRecordTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the card comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so layout params can be derived for the card; whether it is
    // attached is controlled by attachToParent, and a true value needs a non-null parent.
    View root = inflater.inflate(R.layout.item_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordBinding bind(@NonNull View rootView) {
    int id;
    // If any lookup returns null, break leaves the block with id holding that id; for example, a
    // layout lacking tv_record_desc gets through the first three lookups and then reports
    // tv_record_desc.
    missingId: {
      id = R.id.iv_record_thumb;
      ImageView ivRecordThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivRecordThumb == null) {
        break missingId;
      }

      id = R.id.tv_health_emoji;
      TextView tvHealthEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvHealthEmoji == null) {
        break missingId;
      }

      id = R.id.tv_record_address;
      TextView tvRecordAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordAddress == null) {
        break missingId;
      }

      id = R.id.tv_record_desc;
      TextView tvRecordDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordDesc == null) {
        break missingId;
      }

      id = R.id.tv_record_time;
      TextView tvRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTime == null) {
        break missingId;
      }

      id = R.id.tv_record_title;
      TextView tvRecordTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTitle == null) {
        break missingId;
      }

      // The root must be a MaterialCardView; any other type throws ClassCastException after all
      // six lookups have succeeded.
      return new ItemRecordBinding((MaterialCardView) rootView, ivRecordThumb, tvHealthEmoji,
          tvRecordAddress, tvRecordDesc, tvRecordTime, tvRecordTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, and
    // the exception type is NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
