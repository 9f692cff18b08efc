package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.Include;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.spiritconsorsium.xml.spiritmodel.Spirit.EnumeratedValueType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

/**
 * Navigation through the include chain of pin configurations (.pincfg -> .board -> .pinmap) and the
 * register fields of the functions that a pin setting uses.
 */
public class PinCfgHelper {

	/**
	 * Shared instance used by the validator, the edit strategy and the tests; it holds no state,
	 * so one instance serves every caller.
	 */
	public static PinCfgHelper instance = new PinCfgHelper();

	/**
	 * The board that the pin settings include, or null when there is none.
	 */
	public static Board getBoard(PinSettings ps) {
		// Each of these is null for a configuration that is not yet linked or not in a resource,
		// such as one just made by the factory; the method then answers null instead of failing.
		if (ps.getIncludedBoard() == null || ps.getIncludedBoard().getImportURI() == null || ps.eResource() == null) {
			return null;
		}
		// The import URI is resolved against the configuration's own resource, so a relative
		// include such as "board.board" finds the file beside it.
		Resource resource = getResource(ps.eResource(), ps.getIncludedBoard().getImportURI());
		// Only a file whose first root is a PinConfiguration carries a board; anything else gives
		// null instead of a cast failure.
		if (resource == null || resource.getContents().isEmpty() || !(resource.getContents().get(0) instanceof PinConfiguration)) {
			return null;
		}
		return ((PinConfiguration) resource.getContents().get(0)).getBoard();
	}

	/**
	 * Loads the resource at uri, relative to the context resource.
	 */
	public static Resource getResource(Resource context, String uri) {
		return EcoreUtil2.getResource(context, uri);
	}

	/**
	 * The package of the board of the configuration that holds the object.
	 */
	public com.st.stellar.pinmap.pinmapDsl.Package getPack(EObject object) {
		// Works from any element of the tree, because it climbs to the root first.
		Board board = boardOf(EcoreUtil.getRootContainer(object));
		return board == null ? null : board.getPackage();
	}

	public Include getIncludes(PinConfiguration configuration) {
		Board board = boardOf(configuration);
		return board == null ? null : board.getIncludes();
	}

	private static Board boardOf(EObject root) {
		if (!(root instanceof PinConfiguration)) {
			return null;
		}
		PinConfiguration configuration = (PinConfiguration) root;
		// A configuration with pin settings takes its board from the included board file;
		// otherwise it uses the board written in the configuration itself.
		return configuration.getPinSetting() != null ? getBoard(configuration.getPinSetting()) : configuration.getBoard();
	}

	/**
	 * The field instances of the pin setting that holds the properties.
	 */
	public List<FieldInstance> getRegInstances(PinProperties properties) {
		// Always a new list, with the IO fields before the MUX fields; it is empty when the
		// properties are not inside a pin setting.
		List<FieldInstance> result = new ArrayList<FieldInstance>();
		if (properties.eContainer() instanceof PinSetting) {
			PinSetting ps = (PinSetting) properties.eContainer();
			if (ps.getIoFields() != null) {
				result.addAll(ps.getIoFields().getReg());
			}
			if (ps.getMuxFields() != null) {
				result.addAll(ps.getMuxFields().getReg());
			}
		}
		return result;
	}

	/**
	 * The entry of the pad that gives the function of the pin setting: the one with the MUX register when
	 * there is one, else the first.
	 */
	public FunctionRef getFunctionRef(PinSetting ps) {
		String name = functionName(ps);
		if (ps.getPad() == null || name == null) {
			return null;
		}
		// When a MUX entry and another entry share the name, the MUX entry wins.
		FunctionRef mux = muxFunction(ps.getPad(), name);
		if (mux != null) {
			return mux;
		}
		// Fallback: the first entry with the name, whether or not it has a register.
		for (FunctionRef fct : ps.getPad().getFunctions()) {
			if (hasName(fct, name)) {
				return fct;
			}
		}
		return null;
	}

	public static String functionName(PinSetting ps) {
		return ps.getConfig() == null || ps.getConfig().getAlt() == null ? null : ps.getConfig().getAlt().getName();
	}

	public boolean isPI(FunctionRef funcRef) {
		return hasRegister(funcRef);
	}

	private static boolean hasRegister(FunctionRef fct) {
		return fct != null && fct.getAlt() != null && fct.getAlt().getRef() != null;
	}

	/**
	 * The entry of the pad that gives the IO (SIUL) register of the pin setting's function.
	 */
	public FunctionRef siulFunction(PinSetting ps) {
		return ps.getPad() == null ? null : ioFunction(ps.getPad(), functionName(ps));
	}

	/**
	 * The pad's entry for the function whose register is not the MUX register, else the pad's first entry
	 * with an IO register.
	 */
	public static FunctionRef ioFunction(Configuration pad, String functionName) {
		// Keeps the first IO entry of any name. When no IO entry carries the function name, such
		// as a function listed only with its MUX register, the pad's IO register is still found.
		FunctionRef io = null;
		for (FunctionRef fct : pad.getFunctions()) {
			if (hasRegister(fct) && !isMux(fct)) {
				if (hasName(fct, functionName)) {
					return fct;
				}
				if (io == null) {
					io = fct;
				}
			}
		}
		return io;
	}

	/**
	 * The pad's entry for the function whose register is the MUX register.
	 */
	public static FunctionRef muxFunction(Configuration pad, String functionName) {
		for (FunctionRef fct : pad.getFunctions()) {
			if (isMux(fct) && hasName(fct, functionName)) {
				return fct;
			}
		}
		return null;
	}

	private static boolean hasName(FunctionRef fct, String name) {
		return fct.getName() != null && name != null && name.equals(fct.getName().getName());
	}

	private static boolean isMux(FunctionRef fct) {
		// The MUX register is recognized only by this type identifier. An entry whose register has
		// any other identifier counts as IO.
		return hasRegister(fct) && "MSCR_MUX".equals(fct.getAlt().getRef().getTypeIdentifier());
	}

	/**
	 * The IO attributes of the function on the pad that are not among the existing ones, with their
	 * default value (the first enumerated value) in value syntax.
	 */
	public Map<String, String> getDefaultFieldInstances(com.st.stellar.pinmap.pinCfg.Module module, Configuration pad,
			String functionName, List<FieldInstance> existing) {
		Map<String, String> result = new HashMap<String, String>();
		// A null pad, or a pad with no IO entry, gives an empty map.
		FunctionRef io = pad == null ? null : ioFunction(pad, functionName);
		if (io == null) {
			return result;
		}
		for (FieldType field : io.getAlt().getRef().getField()) {
			// Instances match on the register field name; an instance whose attribute is unset
			// never counts as present.
			boolean present = existing.stream()
					.anyMatch(it -> it.getAttr() != null && field.getName().equals(it.getAttr().getName()));
			// SSS is never defaulted here, since its value comes from the function. Fields without
			// enumerated values have no default and are skipped.
			if (!present && !"SSS".equals(field.getName()) && field.getEnumeratedValues() != null
					&& !field.getEnumeratedValues().getEnumeratedValue().isEmpty()) {
				EnumeratedValueType first = field.getEnumeratedValues().getEnumeratedValue().get(0);
				// The value is wrapped in double quotes, so a first enumerated value of 0 gives
				// {OBE4="0"} in the test.
				result.put(field.getName(), "\"" + first.getValue() + "\"");
			}
		}
		return result;
	}

	/**
	 * The index of the pad of the pin setting (P&lt;port&gt;_&lt;index&gt;), or -1.
	 */
	public int getIndex(PinProperties properties) {
		if (properties.eContainer() instanceof PinSetting) {
			Configuration pad = ((PinSetting) properties.eContainer()).getPad();
			if (pad != null && pad.getName() != null) {
				// The pattern is unanchored and find() takes the first match. For example, "P2_5"
				// gives 5, and the port number is ignored.
				Matcher matcher = Pattern.compile("P([0-9]*)_([0-9]*)").matcher(pad.getName());
				if (matcher.find()) {
					return Integer.parseInt(matcher.group(2));
				}
			}
		}
		return -1;
	}

	/**
	 * The workspace file generated with the extension for the pin settings: in its output folder (relative
	 * to the project) when it has one, else beside the configuration file.
	 */
	public IFile getGenerationFile(PinSettings ps, String extension) {
		// The file is located through the resource's platform URI, so the configuration must be
		// loaded from the workspace.
		IFile file = ResourcesPlugin.getWorkspace().getRoot()
				.getFile(new Path(ps.eResource().getURI().toPlatformString(true)));
		// The output folder is relative to the project, not to the configuration file; the
		// validator rejects "." and ".." segments in it.
		IContainer folder = ps.getOutputFolder() == null ? file.getParent()
				: file.getProject().getFolder(ps.getOutputFolder());
		return folder.getFile(new Path(ps.getName() + "." + extension));
	}
}
