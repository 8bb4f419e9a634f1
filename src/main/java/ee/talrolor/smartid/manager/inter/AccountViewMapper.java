package ee.talrolor.smartid.manager.inter;

/**
 * Maps the stored accounts to the views given to the integrating application
 */

public interface AccountViewMapper {

}
