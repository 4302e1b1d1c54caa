/*
 * Holds one mutable forum module id, given at construction and replaceable through the setter at
 * any time.
 */
package core.base.service;

/**
 * Which forum module the screens show.
 */
public class ModuleService {
	public long currentModule;

	public ModuleService(long currentModule) {
		this.currentModule = currentModule;
	}

	public long getCurrentModule() {
		return currentModule;
	}

	public void setCurrentModule(long moduleId) {
		currentModule = moduleId;
	}
}
