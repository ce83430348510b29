/*
 * verify judges a bundle, and getOperation gives the ordinal key used to look up the verifier.
 */
package intenttask;

import android.os.Bundle;

public interface OperationVerifier {
    boolean verify(Bundle bundle);
    Operation getOperation();
}
