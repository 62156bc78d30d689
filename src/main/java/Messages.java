// Notices read from the text file (array 4); [2] heads the About page of a demo build.
public final class Messages {
    public static String[] errorMessages;
}
