/*
 * Signs users up, in and out through the identity toolkit REST endpoints and refreshes ID tokens
 * through the secure token endpoint. The session's uid, ID token, refresh token and expiry are
 * held in one User that is mirrored to SharedPreferences. Each network call runs on its own new
 * thread and reports through a Result or Simple callback on that thread. Requests go through the
 * Http interface, which turns error bodies into ApiException codes. The current user is replaced
 * only while holding the RestAuth monitor, and fresh and deleteAccount act only if the User they
 * captured is still current.
 */
package eg.shifti.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestAuth {
    /**
     * Background threads write these fields and callers read them, hence volatile; expiresAt is in
     * epoch seconds.
     */
    public static final class User { public volatile String uid, idToken, refreshToken; public volatile long expiresAt; }
    public interface Result { void ok(String uid, boolean created); void fail(String code, String message); }
    public interface Simple { void ok(); void fail(String code, String message); }
    public interface Http { JSONObject post(String target, String type, String body) throws IOException, ApiException; }
    public static final class ApiException extends Exception { public final String code; public ApiException(String code, String message){super(message);this.code=code;} }

    private final String key; private final SharedPreferences prefs; private final Http http; private volatile User user;
    /**
     * Reads the key from the bundled assets and keeps the session in its own private preferences
     * file.
     */
    public RestAuth(Context context) throws Exception { this(keyOrDefault(context),
            context.getSharedPreferences("shifti_rest_auth_v1", Context.MODE_PRIVATE), new UrlHttp()); }
    public RestAuth(String key, SharedPreferences prefs, Http http) {
        // The key must be 20 to 80 letters, digits, underscores or hyphens; restore runs last so a
        // stored session is available as soon as construction ends.
        if(key==null||!key.matches("[A-Za-z0-9_-]{20,80}")) throw new IllegalArgumentException("api key");
        this.key=key;this.prefs=prefs;this.http=http;restore();
    }
    static String keyOrDefault(Context context){
        // Any failure reading the key falls back to a fixed string, so the default constructor
        // does not fail on a missing or malformed asset.
        try{ return readKey(context); }catch(Throwable ignored){ return "YOUR_FIREBASE_API_KEY_PLACEHOLDER"; }
    }
    static String readKey(Context context)throws Exception{
        // Reads the whole asset and takes client[0].api_key[0].current_key.
        InputStream in=context.getAssets().open("google-services.json");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[4096];int n;
        while((n=in.read(b))>0)out.write(b,0,n);in.close();return new JSONObject(out.toString("UTF-8"))
            .getJSONArray("client").getJSONObject(0).getJSONArray("api_key")
            .getJSONObject(0).getString("current_key");
    }
    /**
     * A session is restored only when uid and refresh token are both non-empty and uid passes the
     * same check as accept; a missing ID token reads as "" and expiry as 0, so fresh refreshes on
     * first use.
     */
    private void restore(){String uid=prefs.getString("uid","");String refresh=prefs.getString("refresh","");
        if(!uid.isEmpty()&&!refresh.isEmpty()&&uid.matches("[A-Za-z0-9_-]{1,128}")){User u=new User();u.uid=uid;u.refreshToken=refresh;
            u.idToken=prefs.getString("id","");u.expiresAt=prefs.getLong("exp",0);user=u;}}
    private void save(User u){prefs.edit().putString("uid",u.uid).putString("refresh",u.refreshToken).putString("id",u.idToken).putLong("exp",u.expiresAt).commit();}
    public User user(){return user;}
    /**
     * Clears every entry in the preferences file, not only the session keys.
     */
    public synchronized void signOut(){user=null;prefs.edit().clear().commit();}
    private static long now(){return System.currentTimeMillis()/1000;}
    /**
     * Any non-ApiException is reported as NETWORK; a null message becomes the text "null".
     */
    private static void fail(Result r, Throwable t){if(t instanceof ApiException)r.fail(((ApiException)t).code,t.getMessage());else r.fail("NETWORK",String.valueOf(t.getMessage()));}
    /**
     * Sign-in and sign-up responses use camelCase fields, refresh responses use snake_case, and
     * refresh picks which set. expiresIn is a string of seconds, so "3600" at now 1000 gives
     * expiresAt 4600.
     */
    private User accept(JSONObject j,boolean refresh)throws Exception{String uid=j.getString(refresh?"user_id":"localId");String id=j.getString(refresh?"id_token":"idToken");String ref=j.getString(refresh?"refresh_token":"refreshToken");long ttl=Long.parseLong(j.getString(refresh?"expires_in":"expiresIn"));if(!uid.matches("[A-Za-z0-9_-]{1,128}"))throw new ApiException("BAD_UID","uid");User u=new User();u.uid=uid;u.idToken=id;u.refreshToken=ref;u.expiresAt=now()+ttl;return u;}
    public void signIn(final String e,final String p,final Result r){auth("signInWithPassword",e,p,false,r);}
    public void signUp(final String e,final String p,final Result r){auth("signUp",e,p,true,r);}    private void auth(final String op,final String email,final String password,final boolean create,final Result result){
        // The user is stored and persisted before the callback runs. Only sign-up then asks for a
        // verification email, and a failure there is ignored so sign-up still reports ok.
        new Thread(new Runnable(){public void run(){try{JSONObject body=new JSONObject().put("email",email).put("password",password).put("returnSecureToken",true);JSONObject j=http.post("https://identitytoolkit.googleapis.com/v1/accounts:"+op+"?key="+URLEncoder.encode(key,"UTF-8"),"application/json",body.toString());User u=accept(j,false);synchronized(RestAuth.this){user=u;save(u);}if(create){try{http.post("https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key="+URLEncoder.encode(key,"UTF-8"),"application/json",new JSONObject().put("requestType","VERIFY_EMAIL").put("idToken",u.idToken).toString());}catch(Throwable ignored){}}result.ok(u.uid,create);}catch(Throwable t){fail(result,t);}}}).start();}
    public void reset(final String email, final Simple result) {
        new Thread(new Runnable(){ public void run(){ try{ http.post("https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key="+URLEncoder.encode(key,"UTF-8"),"application/json",new JSONObject().put("requestType","PASSWORD_RESET").put("email",email).toString()); result.ok(); }catch(ApiException e){result.fail(e.code,e.getMessage());}catch(Throwable t){result.fail("NETWORK",String.valueOf(t.getMessage()));}}}).start();
    }
    public void fresh(final User u, final Result r){
        // Refuses any User that is not the current one, for example one captured before a
        // sign-out.
        final User active = u; if(active == null || active != user){ r.fail("NO_USER","signed out"); return; }
        // Keeps the ID token while more than 300 seconds remain: expiresAt 1400 at now 1000 leaves
        // 400, so no request is made; at now 1100 it leaves 300, so the token is refreshed.
        if(active.expiresAt - now() > 300 && !active.idToken.isEmpty()){ r.ok(active.uid,false); return; }
        // The existing User is updated in place, so provider callbacks holding it see the new
        // token. The listed codes mean the refresh token is unusable and sign out only if the user
        // is still current; other errors keep the session.
        new Thread(new Runnable(){ public void run(){ try{ JSONObject j=http.post("https://securetoken.googleapis.com/v1/token?key="+URLEncoder.encode(key,"UTF-8"),"application/x-www-form-urlencoded","grant_type=refresh_token&refresh_token="+URLEncoder.encode(active.refreshToken,"UTF-8")); User next=accept(j,true); if(!next.uid.equals(active.uid)) throw new ApiException("UID_MISMATCH","uid changed"); synchronized(RestAuth.this){ if(active != user){ r.fail("NO_USER","signed out"); return; } active.idToken=next.idToken; active.refreshToken=next.refreshToken; active.expiresAt=next.expiresAt; save(active); } r.ok(active.uid,false); }catch(ApiException e){ if(e.code.equals("TOKEN_EXPIRED")||e.code.equals("USER_DISABLED")||e.code.equals("USER_NOT_FOUND")||e.code.equals("INVALID_REFRESH_TOKEN")||e.code.equals("UID_MISMATCH")) synchronized(RestAuth.this){ if(active == user) signOut(); } r.fail(e.code,e.getMessage()); }catch(Throwable t){fail(r,t);}}}).start();
    }
    public void deleteAccount(final Simple result) {
        // Captures the user so that finishing this delete cannot sign out a user who signed in
        // meanwhile.
        final User doomed = user; if(doomed == null){ result.fail("NO_USER","signed out"); return; }
        new Thread(new Runnable(){ public void run(){ try{ http.post("https://identitytoolkit.googleapis.com/v1/accounts:delete?key="+URLEncoder.encode(key,"UTF-8"),"application/json",new JSONObject().put("idToken",doomed.idToken).toString()); synchronized(RestAuth.this){ if(doomed == user) signOut(); } result.ok(); }catch(ApiException e){result.fail(e.code,e.getMessage());}catch(Throwable t){result.fail("NETWORK",String.valueOf(t.getMessage()));}}}).start();
    }
    /**
     * After fresh succeeds, the callback reads u's fields, which fresh has updated in place; every
     * failure collapses to failure() and the code is dropped.
     */
    public NativeTokenBridge.Provider provider(){return new NativeTokenBridge.Provider(){public Object currentUser(){return user;}public String uid(Object account){return ((User)account).uid;}public void token(Object account,final NativeTokenBridge.Callback c)throws Exception{final User u=(User)account;fresh(u,new Result(){public void ok(String uid,boolean v){c.success(u.idToken,u.uid,u.expiresAt);}public void fail(String code,String message){c.failure();}});}};}
    /**
     * Redirects are not followed, and reading stops once 200000 bytes are buffered. A body that is
     * not JSON gives BAD_RESPONSE. The error code is the message up to its first space or colon,
     * so "INVALID_X : detail" gives INVALID_X; an error without a message gives HTTP_ and the
     * status code.
     */
    public static final class UrlHttp implements Http{public JSONObject post(String target,String type,String body)throws IOException,ApiException{HttpURLConnection c=(HttpURLConnection)new URL(target).openConnection();try{c.setRequestMethod("POST");c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setInstanceFollowRedirects(false);c.setDoOutput(true);c.setRequestProperty("Content-Type",type);OutputStream o=c.getOutputStream();o.write(body.getBytes("UTF-8"));o.close();int code=c.getResponseCode();InputStream in=code>=400?c.getErrorStream():c.getInputStream();String text="";if(in!=null){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]b=new byte[4096];int n;while((n=in.read(b))>0&&out.size()<200000)out.write(b,0,n);text=out.toString("UTF-8");}JSONObject j;try{j=new JSONObject(text);}catch(JSONException e){throw new ApiException("BAD_RESPONSE","http "+code);}if(code>=400){JSONObject err=j.optJSONObject("error");String msg=err==null?"HTTP_"+code:err.optString("message","HTTP_"+code);throw new ApiException(msg.split("[ :]")[0],msg);}return j;}finally{c.disconnect();}}}
}
