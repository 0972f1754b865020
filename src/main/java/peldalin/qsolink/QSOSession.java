/*
 * Android for Cars session whose first screen is a MainCarScreen built on the car context.
 */
package peldalin.qsolink;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;

public class QSOSession extends Session {

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        return new MainCarScreen(getCarContext());
    }

}
