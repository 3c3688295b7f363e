/*
 * Callback that receives a Payload, an immutable holder of one nullable string set in its
 * constructor.
 */
package analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import e.d_2;

public interface ActionCallback {

    @d_2
    void onAction(@NonNull Payload payload);

    final class Payload {

        @Nullable
        public final String value;

        public Payload(@Nullable String value) {
            this.value = value;
        }
    }
}
