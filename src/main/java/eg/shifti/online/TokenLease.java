/*
 * Holds one ID token for the current uid and allows at most one outstanding refresh request.
 * identity and clear advance the epoch and drop any pending request and lease, so accept and
 * failed ignore replies that answer an older request or identity. Callers take a Request, fetch a
 * token elsewhere, and report through accept or failed; get and valid then hand out or check the
 * lease.
 */
package eg.shifti.online;

/** Auth-generation guarded single-flight token cell; one network request per epoch/serial. */
public final class TokenLease {
    public static final class Lease { public final String uid, token; public final long epoch, expiresAtSeconds;
        /**
         * toString hides the uid and token.
         */
        private Lease(String uid,String token,long epoch,long expires){this.uid=uid;this.token=token;this.epoch=epoch;expiresAtSeconds=expires;} public String toString(){return "TokenLease.Lease[redacted]";} }
    public static final class Request { private final long epoch,serial; public final String uid;
        private Request(long e,long s,String u){epoch=e;serial=s;uid=u;} }
    /**
     * An empty uid means signed out; epoch counts identity changes and serial counts requests.
     */
    private String uid=""; private long epoch=0,serial=0; private Request pending; private Lease lease;
    public synchronized void identity(String nextUid){if(nextUid==null||!nextUid.matches("[A-Za-z0-9_-]{1,128}"))throw new IllegalArgumentException("identity");invalidate();uid=nextUid;}
    public synchronized void clear(){invalidate();uid="";}
    private void invalidate(){epoch++;pending=null;lease=null;}
    /**
     * A second call throws until accept or failed consumes the pending request or the identity
     * changes.
     */
    public synchronized Request request(){if(uid.isEmpty())throw new IllegalStateException("sign in required");if(pending!=null)throw new IllegalStateException("request already pending");pending=new Request(epoch,++serial,uid);return pending;}
    private boolean current(Request r){return r!=null&&r==pending&&r.epoch==epoch&&r.serial==serial&&r.uid.equals(uid);}
    /**
     * The pending request is consumed even when the token is rejected. A token needs at least 100
     * characters, the same uid, and more than 60 seconds left: expires 1061 at now 1000 passes,
     * 1060 fails.
     */
    public synchronized boolean accept(Request r,String token,String responseUid,long expires,long now){if(!current(r))return false;pending=null;if(token==null||token.length()<100||!uid.equals(responseUid)||now<0||expires<=now||expires-now<=60){lease=null;return false;}lease=new Lease(uid,token,epoch,expires);return true;}
    public synchronized boolean failed(Request r){if(!current(r))return false;pending=null;lease=null;return true;}
    /**
     * Uses the same 60-second margin as accept; a stale lease is dropped and the call throws, so
     * callers must request again.
     */
    public synchronized Lease get(long now){if(lease==null||now<0||lease.epoch!=epoch||!lease.uid.equals(uid)||lease.expiresAtSeconds<=now||lease.expiresAtSeconds-now<=60){lease=null;throw new IllegalStateException("fresh token required");}return lease;}
    public synchronized boolean valid(Lease submitted,long now){try{return submitted!=null&&submitted==get(now);}catch(IllegalStateException e){return false;}}
    public synchronized long epoch(){return epoch;} public synchronized String uid(){return uid;}
}
