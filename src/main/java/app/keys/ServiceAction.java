package app.keys;

import com.lornelor.core.imperial.Imperial;

// Tells the engine the VPN permission was revoked (action 0) or resumes
// it (any other action).
public final class ServiceAction implements Runnable {
    public final int action;

    /**
     * Only 0 means revoked; every other value resumes the engine.
     */
    public ServiceAction(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                Imperial.revoked();
                break;
            default:
                Imperial.resume();
                break;
        }
    }
}
