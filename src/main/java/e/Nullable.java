package e;

public @interface Nullable {
}
