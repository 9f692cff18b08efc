/*
 * Builds the scopes of five PinCfg cross-references from PinmapDsl model elements, and hands every
 * other reference to the generated parent. Module names and pads depend on the package that
 * PinCfgHelper finds for the context; without one, module names get an empty scope and pads an
 * empty list. Functions follow the module's resolved peripheral, and field attributes follow the
 * register that PinCfgHelper picks for the pin setting.
 */
package com.st.stellar.pinmap.scoping;

import com.google.common.collect.Iterables;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.MUXFields;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.Function;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Peripheral;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinmapModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.scoping.IScope;
import org.eclipse.xtext.scoping.Scopes;

/**
 * Scopes along the include chain: the board's package among the packages of its .pinmap model; module names
 * among the peripherals of the package's family; pads among the pads of the package's pins; functions among
 * those of the module's peripheral; field attributes among the fields of the pin setting's IO or MUX register.
 */
public class PinCfgScopeProvider extends AbstractPinCfgScopeProvider {

	@Override
	public IScope getScope(EObject context, EReference reference) {
		// Candidates are every package of every family in the board's included model, named as
		// Scopes.scopeFor's default name function gives them.
		if (reference == PinCfgPackage.Literals.BOARD__PACKAGE) {
			return Scopes.scopeFor(packages(EcoreUtil2.getContainerOfType(context, Board.class)));
		}
		if (reference == PinCfgPackage.Literals.MODULE__NAME) {
			com.st.stellar.pinmap.pinmapDsl.Package pack = PinCfgHelper.instance.getPack(context);
			// The package's container is taken to be its Family, as in packages(), where packages
			// are gathered through family.getPackages().
			return pack == null ? IScope.NULLSCOPE : Scopes.scopeFor(((Family) pack.eContainer()).getPeripherals());
		}
		if (reference == PinCfgPackage.Literals.PIN_SETTING__PAD) {
			com.st.stellar.pinmap.pinmapDsl.Package pack = PinCfgHelper.instance.getPack(context);
			List<EObject> pads = new ArrayList<EObject>();
			if (pack != null) {
				for (Pin pin : pack.getPins()) {
					// Only ConfigurablePin configurations add a pad, and other kinds are skipped;
					// for example, a pin with one configurable and one other configuration adds
					// one pad.
					for (ConfigurablePin pinConfig : Iterables.filter(pin.getPinConfigurations(), ConfigurablePin.class)) {
						pads.add(pinConfig.getRef());
					}
				}
			}
			return Scopes.scopeFor(pads);
		}
		if (reference == PinCfgPackage.Literals.PIN_PROPERTIES__ALT) {
			Module module = EcoreUtil2.getContainerOfType(context, Module.class);
			// An unresolved module name, or a module outside the context, leaves the list empty.
			Peripheral peripheral = module == null ? null : module.getName();
			List<Function> functions = new ArrayList<Function>();
			if (peripheral != null && peripheral.eContainer() instanceof Family) {
				for (Function function : ((Family) peripheral.eContainer()).getFunctions()) {
					// A function is kept only when it refers to this exact peripheral object; in a
					// family with functions for peripherals A and B, a module on A sees only A's
					// functions.
					if (function.getPeripheralRef() == peripheral) {
						functions.add(function);
					}
				}
			}
			return Scopes.scopeFor(functions);
		}
		if (reference == PinCfgPackage.Literals.FIELD_INSTANCE__ATTR) {
			PinSetting ps = EcoreUtil2.getContainerOfType(context, PinSetting.class);
			FunctionRef register = null;
			// The pin setting, its pad, its config and the config's alternate function must all be
			// set; if any is missing, the scope is empty.
			if (ps != null && ps.getPad() != null && ps.getConfig() != null && ps.getConfig().getAlt() != null) {
				// Inside MUX fields, the register comes from the pad and the alternate function's
				// name; elsewhere, PinCfgHelper picks the pin setting's IO register. Its fields
				// form the scope.
				register = EcoreUtil2.getContainerOfType(context, MUXFields.class) != null
						? PinCfgHelper.muxFunction(ps.getPad(), ps.getConfig().getAlt().getName())
						: PinCfgHelper.instance.siulFunction(ps);
			}
			return register == null ? IScope.NULLSCOPE : Scopes.scopeFor(register.getAlt().getRef().getField());
		}
		return super.getScope(context, reference);
	}

	private List<com.st.stellar.pinmap.pinmapDsl.Package> packages(Board board) {
		List<com.st.stellar.pinmap.pinmapDsl.Package> packages = new ArrayList<com.st.stellar.pinmap.pinmapDsl.Package>();
		// The include and its import URI must be set. The model is loaded through PinCfgHelper
		// relative to the board's resource, and only a PinmapModel as its first root counts;
		// otherwise the list stays empty.
		if (board != null && board.getIncludes() != null && board.getIncludes().getImportURI() != null) {
			Resource resource = PinCfgHelper.getResource(board.eResource(), board.getIncludes().getImportURI());
			if (resource != null && !resource.getContents().isEmpty() && resource.getContents().get(0) instanceof PinmapModel) {
				for (Family family : ((PinmapModel) resource.getContents().get(0)).getFamilies()) {
					packages.addAll(family.getPackages());
				}
			}
		}
		return packages;
	}
}
