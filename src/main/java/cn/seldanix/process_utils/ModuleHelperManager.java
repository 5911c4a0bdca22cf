/*
 * Keeps an ordered list of helper objects, some also reachable by name, plus one shared ModuleHub
 * that stores modules under a class name and looks them up by class. addHelper hands each helper
 * this manager's global hub and a back-reference to the manager, so modules put through any helper
 * or through putGlobalModule land in the same map and are visible to all. A helper must be added
 * before it calls putModule or getModule, because its hub field is null until then.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleHelperManager {
	private static String TAG = "ModuleHelperManager";
	
	
	public static class ModuleHelperBase {
		private ModuleHub mModuleHub = null;
		protected ModuleHelperManager mHelpers = null;
		public void putModule(Object module) {
			mModuleHub.putModule(module);
		}
		public <T> void putModule(Class<T> as_class, Object module) {
			mModuleHub.putModule(as_class, module);
		}
		public <T> T getModule(Class<T> module_clazz) {
			return mModuleHub.quickGet(module_clazz);
		}
	}
	
    private HashMap<String, ModuleHelperBase> mHelpersMap = new HashMap<String, ModuleHelperBase>();
    private ArrayList<ModuleHelperBase> mHelpersInOrder = new ArrayList<ModuleHelperBase>();
    
	public void addHelper(ModuleHelperBase helper) {
		helper.mModuleHub = mGlobalModuleHub;
		helper.mHelpers = this;
		mHelpersInOrder.add(helper);
	}

	/**
	 * A named helper goes into the map and is also appended to the ordered list; adding the same
	 * name again replaces the map entry but leaves both helpers in the list.
	 */
	public void addHelper(String helper_name, ModuleHelperBase helper) {
		mHelpersMap.put(helper_name, helper);
		addHelper(helper);
	}
	
	public void putGlobalModule(Object module) {
		mGlobalModuleHub.putModule(module);
	}
	
	public <T> void putGlobalModule(Class<T> as_class, Object module) {
		mGlobalModuleHub.putModule(as_class, module);
	}
	
	public int size() {
		return mHelpersInOrder.size();
	}
	
	public ModuleHelperBase get(int index) {
		return mHelpersInOrder.get(index);
	}
	
	public ModuleHelperBase getHelper(String helper_name) {
		return mHelpersMap.get(helper_name);
	}
	
    public static class ModuleHub {
    	private HashMap<String, Object> mModuleList= new HashMap<String, Object>();
    	@SuppressWarnings("unchecked")
		protected <T> T getModule(Class<T> module_clazz) {
    		// Keys are class names, so a module put with putModule(Object) is found only by its
    		// exact runtime class: an ArrayList put that way is not found by getModule(List.class)
    		// unless it was put with putModule(List.class, module). A later put under the same
    		// name replaces the earlier module.
    		return (!mModuleList.containsKey(module_clazz.getName())) ? null : (T) mModuleList.get(module_clazz.getName());
    	}
    	protected <T> T quickGet(Class<T> module_clazz) {
    		return getModule(module_clazz);
    	}
    	protected void putModule(Object module) {
    		String module_name = module.getClass().getName();  
    		Log.i(TAG, "putModule(): Object name=" + module_name);
    		mModuleList.put(module_name, module);
    	}
    	protected <T> void putModule(Class<T> as_class, Object module) {
    		String module_name = as_class.getName();  
    		Log.i(TAG, "putModule(): Object name=" + module_name);
    		mModuleList.put(module_name, module);
    	}
    	public <T> boolean hasModule(Class<T> module_clazz) {
    		return mModuleList.containsKey(module_clazz.getName());
    	}
    }
    
    public static class ModuleGetter {
    	ModuleHelperManager mManager;
    	public ModuleGetter(ModuleHelperManager manager) {
    		mManager = manager;
    	}
    	public <T> T quickGet(Class<T> module_clazz) {
    		return mManager.mGlobalModuleHub.quickGet(module_clazz);
    	}
    }
    
    // This is global module hub for global application state
    public ModuleHub mGlobalModuleHub = new ModuleHub();
    
    // Created lazily on first call of moduleGetter()
    public ModuleGetter mGlobalModuleGetter = null;
    
    /**
     * Created on the first call and reused afterwards, so every caller shares one getter bound to
     * this manager's global hub.
     */
    public ModuleGetter moduleGetter() {
    	if (mGlobalModuleGetter == null) {
    		mGlobalModuleGetter = new ModuleGetter(this);
    	}
    	return mGlobalModuleGetter;
    }
}
