package net.elsaza.liverig.plugin.data;

/**
 * A rich text entered in a form: its formatted (HTML) form and its plain text.
 */
public class RichTextData {
    private String html;
    private String text;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
