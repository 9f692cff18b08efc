/*
 * Checks pin configuration models in three places: each field instance value against the values
 * its register field allows, each pin setting's function and direction against the entries of its
 * pad, and each output folder for '.' or '..' segments. Function entries are found through
 * PinCfgHelper.instance. Every error carries an issue code and, as issue data, the values that
 * would be accepted, so a resolution can offer them.
 */
package com.st.stellar.pinmap.validation;

import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Direction;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.validation.Check;
import org.spiritconsorsium.xml.spiritmodel.Spirit.EnumeratedValueType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

/**
 * Validation of pin configurations; each issue code has a quick fix in PinCfgQuickfixProvider.
 */
public class PinCfgValidator extends AbstractPinCfgValidator {

	/**
	 * Issue codes of the errors raised below; each error's data lists the accepted replacements,
	 * or for the output folder the rejected text.
	 */
	public static final String INVALID_FIELD_INSTANCE_VALUE = "com.st.stellar.pinmap.invalidFieldInstanceValue";
	public static final String WRONG_FUNCTION = "com.st.stellar.pinmap.wrongFunction";
	public static final String WRONG_DIRECTION = "com.st.stellar.pinmap.wrongDirection";
	public static final String INVALID_OUTPUT_FOLDER = "com.st.stellar.pinmap.invalidOutputFolder";

	/**
	 * Whether a pin setting in the given direction may use a function declared with the given direction
	 * (none: default input only).
	 */
	public static boolean directionsAreCompatible(com.st.stellar.pinmap.pinmapDsl.Direction functionDirection,
			Direction settingDirection) {
		if (functionDirection == null) {
			return settingDirection == Direction.DEFAULT_INPUT;
		}
		switch (functionDirection) {
		case INPUT:
			return settingDirection == Direction.INPUT;
		case OUTPUT:
			return settingDirection == Direction.OUTPUT;
		case INPUT_OR_OUTPUT:
			// Either single direction fits, but the combined INPUT_OUTPUT does not.
			return settingDirection == Direction.INPUT || settingDirection == Direction.OUTPUT;
		case INPUT_OUTPUT:
			return settingDirection == Direction.INPUT_OUTPUT;
		// Any other function direction accepts no setting direction at all.
		default:
			return false;
		}
	}

	@Check
	public void checkFieldInstanceValue(FieldInstance instance) {
		FieldType field = instance.getAttr();
		// Without a resolved field or a value there is nothing to compare, so no issue is raised.
		if (field == null || field.eIsProxy() || instance.getValue() == null) {
			return;
		}
		List<String> allowed = new ArrayList<String>();
		if (field.getEnumeratedValues() != null) {
			for (EnumeratedValueType value : field.getEnumeratedValues().getEnumeratedValue()) {
				allowed.add(value.getValue());
			}
		} else if ("SSS".equals(field.getName())) {
			FunctionRef functionRef = PinCfgHelper.instance
					.getFunctionRef(EcoreUtil2.getContainerOfType(instance, PinSetting.class));
			if (functionRef != null && functionRef.getAlt() != null) {
				allowed.add("0x" + Long.toHexString(functionRef.getAlt().getSss()));
			}
		}
		// An empty list means no known constraint, so any value passes; otherwise the match is an
		// exact string comparison.
		if (!allowed.isEmpty() && !allowed.contains(instance.getValue())) {
			error("'" + instance.getValue() + "' is not a possible value of " + field.getName(),
					PinCfgPackage.Literals.FIELD_INSTANCE__VALUE, INVALID_FIELD_INSTANCE_VALUE,
					allowed.toArray(new String[allowed.size()]));
		}
	}

	@Check
	public void checkFunctionAndDirection(PinSetting setting) {
		PinProperties config = setting.getConfig();
		if (config == null || config.getAlt() == null || config.getAlt().eIsProxy() || setting.getPad() == null
				|| setting.getPad().eIsProxy()) {
			return;
		}
		FunctionRef functionRef = PinCfgHelper.instance.getFunctionRef(setting);
		// No entry of the pad carries the function: the names offered are those of the pad's
		// functions for this module, kept in pad order without repeats.
		if (functionRef == null) {
			Module module = EcoreUtil2.getContainerOfType(setting, Module.class);
			Set<String> names = new LinkedHashSet<String>();
			for (FunctionRef fct : setting.getPad().getFunctions()) {
				if (fct.getName() != null && fct.getName().getPeripheralRef() == module.getName()) {
					names.add(fct.getName().getName());
				}
			}
			error("Function " + config.getAlt().getName() + " is not available on pad " + setting.getPad().getName(),
					config, PinCfgPackage.Literals.PIN_PROPERTIES__ALT, WRONG_FUNCTION, names.toArray(new String[names.size()]));
		} else if (!directionsAreCompatible(functionRef.getDirection(), config.getDirection())) {
			// Each setting direction is tried against the function's direction; for example,
			// INPUT_OR_OUTPUT yields INPUT and OUTPUT as data.
			List<String> directions = new ArrayList<String>();
			for (Direction direction : Direction.values()) {
				if (directionsAreCompatible(functionRef.getDirection(), direction)) {
					directions.add(direction.getLiteral());
				}
			}
			error("Direction " + config.getDirection().getLiteral() + " is not possible for function "
					+ config.getAlt().getName(), config, PinCfgPackage.Literals.PIN_PROPERTIES__DIRECTION, WRONG_DIRECTION,
					directions.toArray(new String[directions.size()]));
		}
	}

	@Check
	public void checkOutputFolder(PinSettings settings) {
		String folder = settings.getOutputFolder();
		// Rejects any path segment that is exactly '.' or '..', with either separator: "../gen",
		// "a\..\b" and ".." match, "..gen" does not.
		if (folder != null && folder.matches("(.*[/\\\\])?\\.\\.?([/\\\\].*)?")) {
			error("Relative path not allowed. Output folder must be relative to project's folder.",
					PinCfgPackage.Literals.PIN_SETTINGS__OUTPUT_FOLDER, INVALID_OUTPUT_FOLDER, folder);
		}
	}
}
