package b;

// The connect call waiting for the VPN-permission dialog.
public final class a_2 {
    // The call's id.
    public final int a;
    // The call's params.
    public final String b;

    public a_2(int id, String params) {
        this.a = id;
        this.b = params;
    }
}
