// Stand-in for the support library's ActionBar on the framework action bar; a() and b() keep shrunk
// names, since no caller shows which members they are.
package android.support.v7.app;

public class ActionBar {
    /**
     * Every call goes to this framework bar, whereas the support library's ActionBar is abstract
     * and implemented by AppCompat itself.
     */
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public boolean b() {
        return bar.isShowing();
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setHomeButtonEnabled(boolean homeButton) {
        bar.setHomeButtonEnabled(homeButton);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
