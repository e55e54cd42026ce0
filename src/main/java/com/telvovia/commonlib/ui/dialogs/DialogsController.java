/*
 * Tracks dialogs by integer ID so they can be shown, hidden and rebuilt after a state save. Every
 * dialog comes from a weakly held Factory. createDialog registers each dialog in two parallel
 * maps: one holds a weak reference to the dialog and the other holds its arguments. saveState
 * writes the IDs, arguments and dialog state of the dialogs that are showing, and restoreState
 * drops everything tracked and recreates those dialogs through the factory.
 */
package com.telvovia.commonlib.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class DialogsController {

  private static final String IDS_KEY = "IDS_KEY";
  private static final String DIALOG_ARGS_KEY_PREFIX = "ARGS_KEY_";
  private static final String DIALOG_STATE_KEY_PREFIX = "STATE_KEY_";


  /**
   * Builds the dialog for an ID; on restore it receives the same arguments that were given to
   * showDialog.
   */
  public interface Factory {

    Dialog createDialog(int id, Bundle args);
  }

  /**
   * Dialogs are held weakly, so a collected dialog counts as not shown and is skipped when saving.
   */
  private final SparseArray<WeakReference<Dialog>> mDialogsMap =
      new SparseArray<WeakReference<Dialog>>();
  private final SparseArray<Bundle> mArgsMap = new SparseArray<Bundle>();
  private final WeakReference<Factory> mFactoryRef;

  public DialogsController(final Factory factory) {
    mFactoryRef = new WeakReference<Factory>(factory);
  }

  public Bundle saveState() {
    final Bundle savedState = new Bundle();

    int count = 0;
    // The array is sized for every tracked entry and then trimmed to the number of showing
    // dialogs. With three tracked and two showing, the stored array has two IDs.
    final int[] ids = new int[mDialogsMap.size()];
    for (int i = 0; i < mDialogsMap.size(); ++i) {
      final int id = mDialogsMap.keyAt(i);
      final Dialog dialog = mDialogsMap.valueAt(i).get();
      if (dialog == null || !dialog.isShowing()) {
        continue;
      }
      ids[count] = id;
      ++count;

      // The keys carry the ID, for example ARGS_KEY_7 and STATE_KEY_7 for ID 7.
      savedState.putBundle(DIALOG_ARGS_KEY_PREFIX + id, mArgsMap.get(id));
      savedState.putBundle(DIALOG_STATE_KEY_PREFIX + id, dialog.onSaveInstanceState());
    }
    savedState.putIntArray(IDS_KEY, (int[]) CommonUtils.resizeArray(ids, count));

    return savedState;
  }

  public void restoreState(final Bundle savedState) {
    // Anything shown now is dismissed first, so restored dialogs never sit on top of stale ones.
    hideDialogs();
    mDialogsMap.clear();
    mArgsMap.clear();

    if (savedState != null) {
      final int[] ids = savedState.getIntArray(IDS_KEY);
      if (ids != null) {
        for (int id : ids) {
          final Bundle args = savedState.getBundle(DIALOG_ARGS_KEY_PREFIX + id);
          final Bundle state = savedState.getBundle(DIALOG_STATE_KEY_PREFIX + id);
          final Dialog dialog = createDialog(id, args);
          if (dialog == null) {
            continue;
          }
          // Saved state is handed to the recreated dialog; when there is none, the dialog is
          // simply shown.
          if (state != null) {
            dialog.onRestoreInstanceState(state);
          } else {
            dialog.show();
          }
        }
      }
    }
  }

  public void showDialog(final int id) {
    showDialog(id, null);
  }

  public void showDialog(final int id, final Bundle args) {
    // Any dialog already under this ID is dismissed and forgotten first, so each ID maps to one
    // dialog.
    hideDialog(id);
    final Dialog dialog = createDialog(id, args);
    //noinspection ConstantConditions
    if (dialog != null) {
      dialog.show();
    }
  }

  public void hideDialog(final int id) {
    final WeakReference<Dialog> dialogRef = mDialogsMap.get(id);
    // The entries are removed even when the dialog has already been collected.
    mDialogsMap.remove(id);
    mArgsMap.remove(id);
    if (dialogRef != null) {
      final Dialog dialog = dialogRef.get();
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  public void hideDialogs() {
    // hideDialog always removes the key it is given, so this loop shrinks the map until it is
    // empty.
    while (mDialogsMap.size() > 0) {
      hideDialog(mDialogsMap.keyAt(0));
    }
  }

  public boolean isDialogShown(final int id) {
    final WeakReference<Dialog> dialogRef = mDialogsMap.get(id);
    final Dialog dialog = (dialogRef != null ? dialogRef.get() : null);
    return (dialog != null && dialog.isShowing());
  }

  private Dialog createDialog(final int id, final Bundle args) {
    final Factory factory = mFactoryRef.get();
    if (Assert.ASSERT(factory != null)) {
      final Dialog dialog = factory.createDialog(id, args);
      if (Assert.ASSERT(dialog != null)) {
        final Activity activity = ActivityUtils.resolveActivity(dialog.getContext());
        // A dialog not hosted by a BaseActivity is neither tracked nor shown, and callers get
        // null.
        if (!(activity instanceof BaseActivity)) {
          return null;
        }
        mDialogsMap.append(id, new WeakReference<Dialog>(dialog));
        mArgsMap.append(id, args);
        return dialog;
      }
    }
    return null;
  }

}
