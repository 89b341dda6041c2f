package eg.shifti.example;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.TinyDB;

import eg.shifti.R;
import eg.shifti.local.LocalTools;
import eg.shifti.online.OnlineTools;

/**
 * The example App Inventor screen: it creates the components and does what its blocks would, at start
 * and for each event the components raise.
 */
public class Screen1 extends Form {
  public TinyDB TinyDB1;
  public LocalTools LocalTools1;
  public OnlineTools OnlineTools1;
  /** The last Status text shown, as a label block would hold it. */
  public String lastStatus = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    devicekeystore.AndroidKeyStoreProvider.install();
    TinyDB1 = new TinyDB(this);
    LocalTools1 = new LocalTools(this);
    OnlineTools1 = new OnlineTools(this);
    // when Screen1.Initialize
    OnlineTools1.Configure(getString(R.string.database_url));
    LocalTools1.InitStorage(TinyDB1);
    LocalTools1.InitPeriod(TinyDB1);
    LocalTools1.ApplyTheme();
    LocalTools1.OpenWorkspace(TinyDB1);
  }

  @Override public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    if (eventName.equals("Status")) {
      lastStatus = String.valueOf(args[0]);
      Toast.makeText(this, lastStatus, Toast.LENGTH_LONG).show();
    } else if (component == LocalTools1) {
      if (eventName.equals("DataChanged")) LocalTools1.RefreshWorkspace();
      else if (eventName.equals("WorkspaceAction") && args[0].equals("account")) OnlineTools1.Open();
      else if (eventName.equals("PushAction")) {
        if (args[0].equals("permission") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        LocalTools1.PushStatus(((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled());
      } else return false;
    } else if (component == OnlineTools1) {
      if (eventName.equals("CurrentUserRequested")) OnlineTools1.LoginForm();
      else if (eventName.equals("AuthHomeRequested")) LocalTools1.AuthenticatedHome();
      else if (eventName.equals("StorageSessionChanged") || eventName.equals("LogoutRequested")) LocalTools1.SessionChanged();
      else return false;
    } else return false;
    return true;
  }
}
