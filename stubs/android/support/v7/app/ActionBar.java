// Stand-in for the support library's ActionBar (shrunk method names) on the framework action bar.
package android.support.v7.app;

public class ActionBar {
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

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButton) {
        bar.setHomeButtonEnabled(homeButton);
    }

    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
