package androidx.databinding;

/**
 * The app's root binder mapper, which DataBindingUtil loads by this name: it merges the shared
 * library's mapper (and, through its collectDependencies, the adapters' one).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * Package-private, so only code in androidx.databinding can create it.
   */
  DataBinderMapperImpl() {
    addMapper(new com.galritro.apac.common.DataBinderMapperImpl());
  }
}
