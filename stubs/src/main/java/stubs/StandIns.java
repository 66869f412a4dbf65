package stubs;

/**
 * Starts every stand-in of this folder, for running the program on one machine:
 * MongoDB on 27017 and the outside HTTP servers on 9101 to 9108, all on 127.0.0.1.
 */
public final class StandIns {

    public static void main(String[] args) throws Exception {
        MongoStandIn.start();
        WhatsAppStandIn.start(9101);
        BotpressStandIn.start(9102);
        KeycloakStandIn.start(9103);
        LhiaStandIn.start(9104);
        AdvisorStandIn.start(9105, 9106);
        CampaignsStandIn.start(9107);
        CreditStandIn.start(9108);
        System.out.println("stand-ins ready");
        Thread.currentThread().join();
    }

    private StandIns() {
    }
}
