package ee.talrolor.smartid;

import g.a.b.z.a;

/**
 * Fixes the type argument to Boolean and declares no members of its own.
 */
class SmartIdService$6 extends a<Boolean>
{
}
