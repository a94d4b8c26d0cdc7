package app.keys;

// The mark of a running VPN session: LorneLorService sets it in
// NetworkState.session while it runs, so network changes kick the engine.
public final class NetworkPolicy {
}
