final class Startup {

    /**
     * The products that the JAD's MG_PRODUCTS may list, in lower case.
     */
    public static void init() {
        // The order matters: productIndex values point into this array.
        Scene.productNames = new String[]{"game1", "game2", "game3"};
    }
}
