package android.databinding;

/**
 * The app declares no binding adapters, so the component that the data-binding build step
 * generates has no members.
 */
public interface DataBindingComponent {
}
