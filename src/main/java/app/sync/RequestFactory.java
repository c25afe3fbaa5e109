package app.sync;

import o3.b0_2;
import o3.q_2;
import o3.s_2;
import t3.k_2;
import t4.d_2;

public interface RequestFactory {
    /**
     * canBuild lets callers check before building; both methods may throw b0_2.
     */
    k_2 buildRequest(q_2 spec, s_2 previousResponse, d_2 context) throws b0_2;

    boolean canBuild(q_2 spec, s_2 previousResponse, d_2 context) throws b0_2;
}
