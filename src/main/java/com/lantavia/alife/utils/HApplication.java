/*
 * Application subclass that registers an HttpManager and an HttpConstant in HBaseApp's global
 * store, keyed by class name, at startup. The getters recreate any missing entry, and exit
 * unregisters both and ends the process.
 */
package com.lantavia.alife.utils;

public class HApplication extends HBaseApp
{
	private static String LOGTAG = HApplication.class.getSimpleName();



	private static HApplication instance;


	public static HApplication getInstance()
	{
		if (HApplication.instance == null)
		{
			HApplication.instance = new HApplication();
		}

		return HApplication.instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Replaces any instance that getInstance built earlier with the one the framework created.
		HApplication.instance = this;

		initClass();
	}
	private void initClass()
	{
		HBaseApp.setGlobalObjs(HttpManager.class.getName(), new HttpManager());
		HBaseApp.setGlobalObjs(HttpConstant.class.getName(), new HttpConstant());
	}


	private void ClearGlobalObj()
	{
		HBaseApp.unsetGlobalObjs(HttpManager.class.getName());
		HBaseApp.unsetGlobalObjs(HttpConstant.class.getName());
	}

	public HttpManager getHttpManager()
	{
		// If the entry is absent, as after ClearGlobalObj, a new object is made and stored.
		HttpManager Obj = (HttpManager) HBaseApp.getGlobalObjs(HttpManager.class.getName());
		if (Obj==null)
		{
			Obj = new HttpManager();
			HBaseApp.setGlobalObjs(HttpManager.class.getName(), Obj);
		}
		return Obj;
	}
	public HttpConstant getHttpConstant()
	{
		HttpConstant Obj = (HttpConstant) HBaseApp.getGlobalObjs(HttpConstant.class.getName());
		if (Obj==null)
		{
			Obj = new HttpConstant();
			HBaseApp.setGlobalObjs(HttpConstant.class.getName(), Obj);
		}
		return Obj;
	}

	private void initDataShow()
	{


	}

	public void exit()
	{
		this.clear();

		// Runs after clear and before System.exit, which stops the process with status 0.
		this.ClearGlobalObj();

		System.exit(0);
	}
}
