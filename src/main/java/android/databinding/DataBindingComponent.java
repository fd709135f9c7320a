package android.databinding;

/**
 * What the data-binding compiler generates for this app: the layouts declare no binding adapters
 * that need an instance, so the component has no members.
 */
public interface DataBindingComponent {
}
