// Stand-in for the publisher backend's data: the catalogue of editions, users, regions and settings
// that publisher.PublisherBackend serves. Read from catalogue.json (next to this file, or on the
// class path as /publisher/catalogue.json).
package publisher;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Catalogue {

    public List<Integer> appChannels = new ArrayList<>();
    public int newUserFreeDownloads;
    public List<Title> titles = new ArrayList<>();
    public List<Region> regions = new ArrayList<>();
    public List<Region> additionalTokens = new ArrayList<>();
    public List<Brand> brands = new ArrayList<>();
    public List<Edition> editions = new ArrayList<>();
    public List<Subscriber> users = new ArrayList<>();
    public List<Product> subscriptionProducts = new ArrayList<>();
    public List<String> supportedProducts = new ArrayList<>();
    public Map<String, List<Map<String, String>>> profileValues;
    public Map<String, List<Map<String, String>>> profileLinks;
    public Map<String, String> pages;
    public Adverts adverts;
    public String serviceAlert;
    public String erTag;
    /** App versions (versionName) older than these get a forced / a suggested update; none when empty. */
    public String minimumAppVersion;
    public String latestAppVersion;

    public static class Title {
        public String token;
        public String name;
        public int titleId;
    }

    public static class Region {
        public String name;
        public String token;
    }

    public static class Brand {
        public String category;
        public String label;
        public String token;
        public String prefix;
    }

    public static class Product {
        public String reference;
        public String price;
    }

    public static class Subscriber {
        public String email;
        public String password;
        public int subscriptionId;
        public String subscriptionType;
        public String firstName;
        public String lastName;
        public List<String> formats = new ArrayList<>();
    }

    public static class Adverts {
        public Map<String, Object> splash;
        public List<Map<String, Object>> replicaInterstitial = new ArrayList<>();
        public List<Map<String, Object>> nextgenInterstitial = new ArrayList<>();
        /** Advert ids of the article banners ("top", "bottom") and of the live news advert. */
        public Map<String, Integer> banners;
    }

    public static class Edition {
        public int id;
        public String token;
        public String name;
        public String format;
        public String price;
        public int daysAgo;
        public List<Publication> publications = new ArrayList<>();

        /** Midnight (local time) of the publication day. */
        public Date publicationDate() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
            return cal.getTime();
        }

        /** Editions stay on sale for 30 days after their publication day. */
        public Date expirationDate() {
            return new Date(publicationDate().getTime() + 30L * 24 * 3600 * 1000);
        }

        public boolean isFree() {
            return price == null || Float.parseFloat(price) == 0f;
        }

        public Publication mainPublication() {
            for (Publication publication : publications) {
                if ("Main".equals(publication.type) && !publication.isTabletOptimized()) {
                    return publication;
                }
            }
            return publications.get(0);
        }

        public Publication tabletOptimizedPublication() {
            for (Publication publication : publications) {
                if (publication.isTabletOptimized()) {
                    return publication;
                }
            }
            return null;
        }
    }

    public static class Publication {
        public int id;
        public String name;
        public String type;
        public String titleFormat;
        public boolean optional;
        public List<Page> pages = new ArrayList<>();
        /** Set after loading. */
        public transient Edition edition;

        public boolean isTabletOptimized() {
            return "TabletOptimized".equals(titleFormat);
        }

        public int pageId(int index) {
            return id * 100 + index + 1;
        }
    }

    public static class Page {
        public String category;
        public String template;
        public List<Article> articles = new ArrayList<>();
    }

    public static class Article {
        public String title;
        public String intro;
        public String text;
        public String author;
        public List<String> images = new ArrayList<>();
    }

    /** Reads the data file: the class path first, then the given file, then the source tree. */
    public static Catalogue load(File dataFile) throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("/publisher/catalogue.json");
        if (in == null) {
            File file = dataFile != null ? dataFile : new File("stubs/backend/publisher/catalogue.json");
            in = new FileInputStream(file);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Catalogue catalogue = new Gson().fromJson(reader, Catalogue.class);
            for (Edition edition : catalogue.editions) {
                for (Publication publication : edition.publications) {
                    publication.edition = edition;
                }
            }
            return catalogue;
        }
    }

    public Edition edition(long id) {
        for (Edition edition : editions) {
            if (edition.id == id) {
                return edition;
            }
        }
        return null;
    }

    public Publication publication(long id) {
        for (Edition edition : editions) {
            for (Publication publication : edition.publications) {
                if (publication.id == id) {
                    return publication;
                }
            }
        }
        return null;
    }

    /** The publication of a page id (publicationId*100+n), or null. */
    public Publication publicationOfPage(long pageId) {
        Publication publication = publication(pageId / 100);
        if (publication == null) {
            return null;
        }
        int index = (int) (pageId % 100) - 1;
        return index >= 0 && index < publication.pages.size() ? publication : null;
    }

    public Title title(String token) {
        for (Title title : titles) {
            if (title.token.equalsIgnoreCase(token)) {
                return title;
            }
        }
        return null;
    }

    /** Editions of a download token, newest first. */
    public List<Edition> editionsOf(String token) {
        List<Edition> result = new ArrayList<>();
        for (Edition edition : editions) {
            if (edition.token.equalsIgnoreCase(token)) {
                result.add(edition);
            }
        }
        result.sort((a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
        return result;
    }

    public Subscriber subscriberByEmail(String email) {
        for (Subscriber subscriber : users) {
            if (subscriber.email.equalsIgnoreCase(email)) {
                return subscriber;
            }
        }
        return null;
    }
}
