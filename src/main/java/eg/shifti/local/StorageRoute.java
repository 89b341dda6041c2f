/*
 * Pairs a StoreGate with a Binding and refuses storage work once their namespaces differ.
 * capture() hands out a fresh gate ticket only while ready and matching, and a mismatch clears
 * ready for good until a successful switchTo(). switchTo() runs the account switch as a gate
 * operation.
 */
package eg.shifti.local;

public final class StorageRoute {
    public interface Binding { String namespace(); void namespace(String namespace) throws Exception; void clearCaches() throws Exception; void refresh() throws Exception; }
    private final StoreGate gate; private final Binding binding; private boolean ready;
    public StorageRoute(StoreGate gate, Binding binding){ this.gate=gate; this.binding=binding; ready=gate.current().namespace.equals(binding.namespace()); }
    public synchronized StoreGate.Ticket capture(){ if(!ready) throw new IllegalStateException("storage route unavailable"); StoreGate.Ticket t=gate.current(); if(!t.namespace.equals(binding.namespace())){ready=false;throw new IllegalStateException("namespace drift");} return t; }
    public synchronized <T> T operation(StoreGate.Ticket t, StoreGate.Operation<T> op) throws Exception { capture(); return gate.operation(t,op); }
    /**
     * ready stays false until the new namespace is verified and caches are cleared, so a failure
     * at any step leaves the route unusable; switchAccount can run inside gate.operation because
     * Java monitors are reentrant.
     */
    public synchronized void switchTo(final String uid,final String namespace) throws Exception{ StoreGate.Ticket t=capture(); gate.operation(t,new StoreGate.Operation<Void>(){@Override public Void run(StoreGate.Ticket ticket)throws Exception{ ready=false; binding.clearCaches(); gate.switchAccount(uid,namespace); binding.namespace(namespace); if(!namespace.equals(binding.namespace())) throw new IllegalStateException("namespace switch verification failed"); binding.clearCaches(); ready=true; try{binding.refresh(); return null;}catch(Exception e){ready=false;throw e;}}}); }
    public synchronized boolean available(){ return ready && gate.current().namespace.equals(binding.namespace()); }
}
