package backend;

/** Test code only: switches a user of the backend stand-in to paid. */
public final class Paid {

    public static void user(String username) {
        BackendServer.PAID.put(username, "年卡VIP///2026-01-01");
    }
}
