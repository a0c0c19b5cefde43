/*
 * Binds the views of the activity_maps layout to typed fields: three buttons, two text views and
 * an osmdroid MapView. inflate builds the view tree and passes its root to bind. bind finds each
 * child by id in a fixed order and builds the binding only when all six are present. Otherwise it
 * throws a NullPointerException naming the first id it could not find.
 */
package com.braritor.bicyclegame.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.braritor.bicyclegame.R;

import org.osmdroid.views.MapView;

/**
 * Every field is final and set once by the private constructor, which only bind calls after its
 * null checks.
 */
@SuppressWarnings("all")
public final class ActivityMapsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button mapBtnLogout;

  @NonNull
  public final Button mapBtnMe;

  @NonNull
  public final Button mapBtnPoint;

  @NonNull
  public final TextView mapLblPointCount;

  @NonNull
  public final TextView mapLblSumDistance;

  /**
   * The map widget found under map_map. The findChildViewById result is assigned to this declared
   * type without a type check of its own.
   */
  @NonNull
  public final MapView mapMap;

  private ActivityMapsBinding(@NonNull ConstraintLayout rootView, @NonNull Button mapBtnLogout,
      @NonNull Button mapBtnMe, @NonNull Button mapBtnPoint, @NonNull TextView mapLblPointCount,
      @NonNull TextView mapLblSumDistance, @NonNull MapView mapMap) {
    this.rootView = rootView;
    this.mapBtnLogout = mapBtnLogout;
    this.mapBtnMe = mapBtnMe;
    this.mapBtnPoint = mapBtnPoint;
    this.mapLblPointCount = mapLblPointCount;
    this.mapLblSumDistance = mapLblSumDistance;
    this.mapMap = mapMap;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root the parent's layout
    // parameters, and addView then attaches it only when asked.
    View root = inflater.inflate(R.layout.activity_maps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so the missing one can be reported.
    int id;
    // Each null lookup jumps past the return to the error path below. Because id is overwritten
    // before every lookup, it still holds the failing id after the break. For example, a missing
    // map_btnPoint stops the lookups before map_lblPointCount is tried.
    missingId: {
      id = R.id.map_btnLogout;
      Button mapBtnLogout = ViewBindings.findChildViewById(rootView, id);
      if (mapBtnLogout == null) {
        break missingId;
      }

      id = R.id.map_btnMe;
      Button mapBtnMe = ViewBindings.findChildViewById(rootView, id);
      if (mapBtnMe == null) {
        break missingId;
      }

      id = R.id.map_btnPoint;
      Button mapBtnPoint = ViewBindings.findChildViewById(rootView, id);
      if (mapBtnPoint == null) {
        break missingId;
      }

      id = R.id.map_lblPointCount;
      TextView mapLblPointCount = ViewBindings.findChildViewById(rootView, id);
      if (mapLblPointCount == null) {
        break missingId;
      }

      id = R.id.map_lblSumDistance;
      TextView mapLblSumDistance = ViewBindings.findChildViewById(rootView, id);
      if (mapLblSumDistance == null) {
        break missingId;
      }

      id = R.id.map_map;
      MapView mapMap = ViewBindings.findChildViewById(rootView, id);
      if (mapMap == null) {
        break missingId;
      }

      // All six views exist here, and the root must be a ConstraintLayout or the cast throws.
      return new ActivityMapsBinding((ConstraintLayout) rootView, mapBtnLogout, mapBtnMe,
          mapBtnPoint, mapLblPointCount, mapLblSumDistance, mapMap);
    }
    // The numeric id becomes its resource name so the message identifies the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
