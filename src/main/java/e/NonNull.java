package e;

public @interface NonNull {
}
