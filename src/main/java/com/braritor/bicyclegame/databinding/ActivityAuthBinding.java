/*
 * Binds the views of the activity_auth layout to typed fields: one button, three text views and
 * two edit texts. The inflate methods build the view tree from the layout resource and hand its
 * root to bind. bind looks up each child by id and returns a binding only when all six are found.
 * Otherwise it throws, naming the first missing view.
 */
package com.braritor.bicyclegame.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.braritor.bicyclegame.R;

/**
 * The constructor is private, so instances come from bind, which has already checked every view
 * for null before any field is assigned.
 */
@SuppressWarnings("all")
public final class ActivityAuthBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot. bind casts the view it is given to
   * ConstraintLayout, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button authBtnAuth;

  @NonNull
  public final TextView authLblTitle;

  @NonNull
  public final TextView authLblTitle2;

  @NonNull
  public final TextView authTxtAppTitle;

  @NonNull
  public final EditText authTxtLogin;

  @NonNull
  public final EditText authTxtPassword;

  private ActivityAuthBinding(@NonNull ConstraintLayout rootView, @NonNull Button authBtnAuth,
      @NonNull TextView authLblTitle, @NonNull TextView authLblTitle2,
      @NonNull TextView authTxtAppTitle, @NonNull EditText authTxtLogin,
      @NonNull EditText authTxtPassword) {
    this.rootView = rootView;
    this.authBtnAuth = authBtnAuth;
    this.authLblTitle = authLblTitle;
    this.authLblTitle2 = authLblTitle2;
    this.authTxtAppTitle = authTxtAppTitle;
    this.authTxtLogin = authTxtLogin;
    this.authTxtPassword = authTxtPassword;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout parameters from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater use the parent to build the root's layout
    // parameters, while attaching is done separately just below.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so the missing one can be reported.
    int id;
    // A failed lookup breaks out of this labeled block, skipping the return and reaching the
    // throw. Lookups run in field order and stop at the first gap, so if auth_txtLogin and
    // auth_txtPassword are both absent, only auth_txtLogin is reported.
    missingId: {
      id = R.id.auth_btnAuth;
      Button authBtnAuth = ViewBindings.findChildViewById(rootView, id);
      if (authBtnAuth == null) {
        break missingId;
      }

      id = R.id.auth_lblTitle;
      TextView authLblTitle = ViewBindings.findChildViewById(rootView, id);
      if (authLblTitle == null) {
        break missingId;
      }

      id = R.id.auth_lblTitle2;
      TextView authLblTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (authLblTitle2 == null) {
        break missingId;
      }

      id = R.id.auth_txtAppTitle;
      TextView authTxtAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (authTxtAppTitle == null) {
        break missingId;
      }

      id = R.id.auth_txtLogin;
      EditText authTxtLogin = ViewBindings.findChildViewById(rootView, id);
      if (authTxtLogin == null) {
        break missingId;
      }

      id = R.id.auth_txtPassword;
      EditText authTxtPassword = ViewBindings.findChildViewById(rootView, id);
      if (authTxtPassword == null) {
        break missingId;
      }

      // This is reached only when all six lookups returned a view.
      return new ActivityAuthBinding((ConstraintLayout) rootView, authBtnAuth, authLblTitle,
          authLblTitle2, authTxtAppTitle, authTxtLogin, authTxtPassword);
    }
    // getResourceName turns the numeric id into its readable package:type/name form for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
