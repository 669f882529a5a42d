// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). Lets the engine ask the app to show a captcha through the local captcha proxy.
package slcore;

public interface CaptchaPresenter {
    boolean acquireCaptchaProxy();

    void releaseCaptchaProxy();
}
