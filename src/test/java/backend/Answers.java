package backend;

/** Test code only: changes what the backend stand-in answers (a key of backend.properties, e.g. update). */
public final class Answers {

    /** Returns the answer it replaces, for the test to put back; null takes the answer away. */
    public static String set(String key, String value) {
        return (String) (value == null ? BackendServer.DATA.remove(key) : BackendServer.DATA.setProperty(key, value));
    }
}
