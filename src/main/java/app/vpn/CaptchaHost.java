package app.vpn;

import slcore.CaptchaPresenter;

/**
 * Handed to the core, which asks through it for the captcha proxy around a captcha and gives it
 * back afterwards.
 */
public final class CaptchaHost implements CaptchaPresenter {
    public static final CaptchaHost INSTANCE = new CaptchaHost();

    @Override
    public boolean acquireCaptchaProxy() {
        return CaptchaProxy.acquire();
    }

    @Override
    public void releaseCaptchaProxy() {
        CaptchaProxy.release();
    }
}
