package peldalin.qsolink;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** Entry point for Android Auto: each car session is a QSOSession. */
public class QsoLinkCarAppService extends CarAppService {
    @NonNull
    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        // Each call yields a fresh session and its screen. Nothing is shared between sessions
        // here.
        return new QSOSession();
    }
}
