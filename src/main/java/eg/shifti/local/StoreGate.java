/*
 * Issues tickets that snapshot the epoch, account id and namespace, and runs a callback through
 * operation() only while its ticket still matches and no migration is active. switchAccount and
 * migrate both advance the epoch, so every earlier ticket becomes stale.
 */
package eg.shifti.local;

public final class StoreGate {
    public static final class Ticket { public final long epoch; public final String uid; public final String namespace; private Ticket(long e,String u,String n){epoch=e;uid=u;namespace=n;} }
    private long epoch; private String uid=""; private String namespace; private boolean migrating;
    public interface Operation<T>{ T run(Ticket t)throws Exception; }
    public StoreGate(String namespace){ if(namespace==null||namespace.isEmpty()) throw new IllegalArgumentException(); this.namespace=namespace; }
    public synchronized Ticket current(){ if(migrating)throw new IllegalStateException("migration active"); return new Ticket(epoch,uid,namespace); }
    public synchronized boolean valid(Ticket t){ return t!=null && !migrating && t.epoch==epoch && t.uid.equals(uid) && t.namespace.equals(namespace); }
    public synchronized <T> T operation(Ticket t, Operation<T> op) throws Exception { if(!valid(t)) throw new IllegalStateException("stale storage ticket"); return op.run(t); }
    public synchronized void switchAccount(String nextUid,String nextNamespace){ if(migrating)throw new IllegalStateException("migration active"); if(nextUid==null||nextNamespace==null||nextNamespace.isEmpty())throw new IllegalArgumentException(); epoch++; uid=nextUid; namespace=nextNamespace; }
    /**
     * The epoch rises before the callback and again after it, e.g. from 3 the callback gets 4 and
     * the gate ends at 5; while migrating, current() and valid() refuse, so the callback cannot
     * start nested gate work.
     */
    public synchronized <T> T migrate(Ticket expected, Operation<T> op) throws Exception { if(!valid(expected))throw new IllegalStateException("stale storage ticket"); migrating=true; Ticket n=new Ticket(++epoch,uid,namespace); try{return op.run(n);}finally{migrating=false;epoch++;} }
}
