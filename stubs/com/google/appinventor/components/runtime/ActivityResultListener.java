// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

import android.content.Intent;

/** Receives the result of an activity started with a request code from Form.registerForActivityResult. */
public interface ActivityResultListener {
  void resultReturned(int requestCode, int resultCode, Intent data);
}
