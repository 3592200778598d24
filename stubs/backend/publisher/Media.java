// Stand-in for the publisher backend's file store and CDN: builds the page PDFs, preview and
// article images, the publication XML documents and the zips of the HTML5 editions from the
// catalogue, on request.
package publisher;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Media {

    /** Page size in PDF points (A4 portrait). */
    public static final int PAGE_WIDTH = 595;
    public static final int PAGE_HEIGHT = 842;

    private static final Color[] COLORS = {
            new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
            new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b)
    };

    /** Box of article a on a page with n articles, in PDF points: x, y, width, height. */
    public static int[] articleBox(int a, int n) {
        int top = 120;
        int height = (PAGE_HEIGHT - top - 40) / Math.max(n, 1);
        return new int[]{40, top + a * height, PAGE_WIDTH - 80, height - 10};
    }

    /** A one-page PDF with the edition name, page number and article titles. */
    public static byte[] pagePdf(Catalogue.Publication publication, int index) {
        Catalogue.Page page = publication.pages.get(index);
        StringBuilder text = new StringBuilder("BT /F1 20 Tf 40 800 Td (" + pdfText(publication.name) + ") Tj ET\n");
        text.append("BT /F1 12 Tf 40 780 Td (Page ").append(index + 1).append(" - ").append(pdfText(page.category)).append(") Tj ET\n");
        for (int a = 0; a < page.articles.size(); a++) {
            int[] box = articleBox(a, page.articles.size());
            int y = PAGE_HEIGHT - box[1] - 20;
            text.append("BT /F1 14 Tf 50 ").append(y).append(" Td (").append(pdfText(page.articles.get(a).title)).append(") Tj ET\n");
        }
        String stream = text.toString();
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
                        + " /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\');
            }
            out.append(c < 128 ? c : '?');
        }
        return out.toString();
    }

    /** A preview of a page: one coloured block per article, at the article's place. */
    public static byte[] pagePreview(Catalogue.Page page, int width, String format) throws IOException {
        int height = width * PAGE_HEIGHT / PAGE_WIDTH;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(width / 15, height / 30, width * 13 / 15, height / 20);
        for (int a = 0; a < page.articles.size(); a++) {
            int[] box = articleBox(a, page.articles.size());
            g.setColor(COLORS[a % COLORS.length]);
            g.fillRect(box[0] * width / PAGE_WIDTH, box[1] * height / PAGE_HEIGHT,
                    box[2] * width / PAGE_WIDTH, box[3] * height / PAGE_HEIGHT);
        }
        g.dispose();
        return encode(image, format);
    }

    /** An article or advert image: a coloured field with a frame; the seed picks the colour. */
    public static byte[] picture(int seed, int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(COLORS[Math.abs(seed) % COLORS.length]);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect(width / 10, height / 10, width * 8 / 10, height / 20);
        g.dispose();
        return encode(image, format);
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * The content zip of an HTML5 edition: publicationTDM-{id}.json (pages with templates and
     * articles) and publication-{id}.json (page numbers and categories).
     */
    public static byte[] publicationZip(Catalogue.Publication publication) throws IOException {
        List<Object> tdmPages = new ArrayList<>();
        List<Object> pages = new ArrayList<>();
        for (int i = 0; i < publication.pages.size(); i++) {
            Catalogue.Page page = publication.pages.get(i);
            int pageId = publication.pageId(i);
            List<Object> contents = new ArrayList<>();
            for (int a = 0; a < page.articles.size(); a++) {
                Catalogue.Article article = page.articles.get(a);
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("ContentId", pageId * 10 + a + 1);
                content.put("Section", page.category);
                content.put("Title", article.title);
                content.put("Introduction", article.intro);
                content.put("Text", "<p>" + article.text + "</p>");
                content.put("PageReference", String.valueOf(i + 1));
                List<Object> authors = new ArrayList<>();
                authors.add(PublisherBackend.map("Name", article.author));
                content.put("Authors", authors);
                contents.add(content);
            }
            tdmPages.add(PublisherBackend.map("PublicationPageId", pageId, "PageNumber", i + 1,
                    "PageTemplate", PublisherBackend.map("Name", page.template != null ? page.template : "Article"),
                    "Contents", contents));
            pages.add(PublisherBackend.map("PublicationPageId", pageId, "PageNumber", i + 1, "PageCategory", page.category));
        }
        Gson gson = new Gson();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("publicationTDM-" + publication.id + ".json",
                gson.toJson(PublisherBackend.map("PublicationId", publication.id, "Pages", tdmPages)).getBytes(StandardCharsets.UTF_8));
        entries.put("publication-" + publication.id + ".json",
                gson.toJson(PublisherBackend.map("PublicationId", publication.id, "PublicationName", publication.name,
                        "PublicationPages", pages)).getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** The reader zip of an HTML5 edition: index.html (tablet) and index_phone.html. */
    public static byte[] htmlZip(Catalogue.Edition edition) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("index.html", readerHtml(edition, "tablet").getBytes(StandardCharsets.UTF_8));
        entries.put("index_phone.html", readerHtml(edition, "phone").getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    private static String readerHtml(Catalogue.Edition edition, String device) {
        StringBuilder body = new StringBuilder();
        Catalogue.Publication publication = edition.tabletOptimizedPublication();
        if (publication != null) {
            for (Catalogue.Page page : publication.pages) {
                body.append("<section class=\"").append(page.category.toLowerCase()).append("\">\n");
                for (Catalogue.Article article : page.articles) {
                    body.append("<article><h2>").append(escape(article.title)).append("</h2><p><b>")
                            .append(escape(article.intro)).append("</b></p><p>").append(escape(article.text))
                            .append("</p><p><i>").append(escape(article.author)).append("</i></p></article>\n");
                }
                body.append("</section>\n");
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(edition.name) + "</title></head>\n"
                + "<body class=\"" + device + "\"><h1>" + escape(edition.name) + "</h1>\n" + body
                + "<script>var app = {state: {set: function (k, v) { app.state[k] = v; }}};"
                + " alert('getSupplementList');</script>\n</body></html>\n";
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The four XML documents of a publication, all computed from its pages and articles:
     * GetPublicationPages, GetPublicationPageContent, GetPublicationContentItems and
     * GetPublicationPageContentItems.
     */
    public static String publicationXml(String name, Catalogue.Publication publication) {
        StringBuilder xml = new StringBuilder();
        switch (name.toLowerCase(Locale.ROOT)) {
            case "getpublicationpages":
                xml.append("<ArrayOfPage>");
                for (int i = 0; i < publication.pages.size(); i++) {
                    xml.append("<page>");
                    element(xml, "PublicationPageID", publication.pageId(i));
                    element(xml, "PageNumber", i + 1);
                    element(xml, "PageLabel", i + 1);
                    element(xml, "PagePositionType", i % 2 == 0 ? "Right" : "Left");
                    element(xml, "PageCategory", publication.pages.get(i).category);
                    element(xml, "ExternalPageReference", "P" + publication.id + "-" + (i + 1));
                    xml.append("</page>");
                }
                return xml.append("</ArrayOfPage>").toString();
            case "getpublicationpagecontent":
                xml.append("<ArrayOfPublicationPageContent>");
                forEachArticle(publication, (pageId, a, n, article) -> {
                    int contentId = pageId * 10 + a + 1;
                    int[] box = articleBox(a, n);
                    xml.append("<publicationpage>");
                    element(xml, "PublicationPageContentID", contentId);
                    element(xml, "PublicationPageID", pageId);
                    element(xml, "ContentID", contentId);
                    element(xml, "StartX", box[0]);
                    element(xml, "StartY", box[1]);
                    element(xml, "Width", box[2]);
                    element(xml, "Height", box[3]);
                    element(xml, "Order", a + 1);
                    xml.append("</publicationpage>");
                });
                return xml.append("</ArrayOfPublicationPageContent>").toString();
            case "getpublicationcontentitems":
                xml.append("<ArrayOfContent>");
                forEachArticle(publication, (pageId, a, n, article) -> {
                    int contentId = pageId * 10 + a + 1;
                    xml.append("<content>");
                    element(xml, "ContentID", contentId);
                    element(xml, "Category", publication.pages.get(pageId % 100 - 1).category);
                    xml.append("<ContentItem ContentType=\"text/xml\">");
                    element(xml, "ContentItemID", contentId * 10 + 1);
                    element(xml, "ContentItemUrl", "");
                    element(xml, "Title", article.title);
                    element(xml, "ShortText", article.intro);
                    element(xml, "SubTitle", "");
                    element(xml, "Introduction", article.intro);
                    element(xml, "HtmlText", "<p>" + article.text + "</p>");
                    element(xml, "Author", article.author);
                    element(xml, "Byline", article.author);
                    element(xml, "ExternalContentItemReference", "A" + contentId);
                    xml.append("</ContentItem>");
                    for (int k = 0; k < article.images.size(); k++) {
                        xml.append("<ContentItem ContentType=\"image/jpeg\">");
                        element(xml, "ContentItemID", contentId * 10 + 2 + k);
                        element(xml, "ContentItemUrl", "image/LARGE/" + (contentId * 10 + 2 + k) + ".jpg");
                        element(xml, "Title", article.images.get(k));
                        element(xml, "ShortText", article.images.get(k));
                        element(xml, "SubTitle", "");
                        element(xml, "Introduction", "");
                        element(xml, "HtmlText", "");
                        element(xml, "Author", article.author);
                        element(xml, "Byline", article.author);
                        element(xml, "ExternalContentItemReference", "I" + (contentId * 10 + 2 + k));
                        xml.append("</ContentItem>");
                    }
                    if (!article.images.isEmpty()) {
                        xml.append("<ContentItem ContentType=\"imageEnrichment/jpeg\">");
                        element(xml, "ContentItemID", contentId * 10 + 9);
                        element(xml, "ContentItemUrl", "image/LARGE/" + (contentId * 10 + 9) + ".jpg");
                        element(xml, "Title", article.images.get(0));
                        element(xml, "ShortText", "");
                        element(xml, "SubTitle", "");
                        element(xml, "Introduction", "");
                        element(xml, "HtmlText", "");
                        element(xml, "Author", "");
                        element(xml, "Byline", "");
                        element(xml, "ExternalContentItemReference", "E" + contentId);
                        xml.append("</ContentItem>");
                    }
                    xml.append("</content>");
                });
                return xml.append("</ArrayOfContent>").toString();
            case "getpublicationpagecontentitems":
                // One enrichment icon per article with images, linked to those images.
                xml.append("<ArrayOfPublicationPageContentItem>");
                forEachArticle(publication, (pageId, a, n, article) -> {
                    if (article.images.isEmpty()) {
                        return;
                    }
                    int contentId = pageId * 10 + a + 1;
                    int[] box = articleBox(a, n);
                    xml.append("<publicationpage>");
                    element(xml, "PublicationPageContentItemID", contentId * 10 + 9);
                    element(xml, "PublicationPageID", pageId);
                    element(xml, "ContentItemID", contentId * 10 + 9);
                    element(xml, "ContentID", contentId);
                    element(xml, "StartX", box[0] + box[2] - 40);
                    element(xml, "StartY", box[1] + 10);
                    element(xml, "Width", 30);
                    element(xml, "Height", 30);
                    for (int k = 0; k < article.images.size(); k++) {
                        xml.append("<RelatedContent>");
                        element(xml, "RelatedContentItemId", contentId * 10 + 2 + k);
                        xml.append("</RelatedContent>");
                    }
                    xml.append("</publicationpage>");
                });
                return xml.append("</ArrayOfPublicationPageContentItem>").toString();
            default:
                return null;
        }
    }

    interface ArticleVisitor {
        void visit(int pageId, int index, int count, Catalogue.Article article);
    }

    static void forEachArticle(Catalogue.Publication publication, ArticleVisitor visitor) {
        for (int i = 0; i < publication.pages.size(); i++) {
            List<Catalogue.Article> articles = publication.pages.get(i).articles;
            for (int a = 0; a < articles.size(); a++) {
                visitor.visit(publication.pageId(i), a, articles.size(), articles.get(a));
            }
        }
    }

    static void element(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }
}
