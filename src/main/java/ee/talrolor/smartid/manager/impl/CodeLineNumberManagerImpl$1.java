package ee.talrolor.smartid.manager.impl;

/*
	Helper stub for reflection
	CodeLineNumberManagerImpl depends on this class for reflection
 */
class CodeLineNumberManagerImpl$1
{
	
}
