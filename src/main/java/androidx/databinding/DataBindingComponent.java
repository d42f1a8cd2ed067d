package androidx.databinding;

/**
 * The app's binding component, which the data-binding generator writes: it would hold a getter
 * for each binding adapter that is an instance method; the shared library's adapters are all
 * static, so it has none.
 */
public interface DataBindingComponent {
}
