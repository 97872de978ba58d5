package config;

/**
 * App-wide settings. BASE_URL and API_KEY can be pointed elsewhere with the JVM system properties
 * ebookreader.baseUrl and ebookreader.apiKey.
 */
public class ApiConfig {

    /** The backend that answers the version check and the page's web API calls. */
    public static final String BASE_URL = System.getProperty("ebookreader.baseUrl", "https://api.bookapp.example/");

    /** Sent as the x-api-key header of the version check. */
    public static final String API_KEY = System.getProperty("ebookreader.apiKey", "");

    /** Schema version of the book database; 1 is the eReaderDB.sql schema. */
    public static final int DATABASE_VERSION = 1;

    /** Folder under the app's files folder that holds each user's books and Library.json. */
    public static final String ROOT_FOLDER = "books";
}
