package com.seltanex.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.commandcenter.ExportDataDialog;
import com.seltanex.formats.Sequence;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Language switching, message composition and data export. The Swing tests need a display (run under xvfb-run). */
class GuiKitTest
{
	@Test
	void languageSwitchChangesMenuLabelAndBack()
	{
		TR.loadTranslations();
		try {
			TR.setLanguage("spanish");
			assertEquals("Ayuda", TR.get("Help"));
			assertEquals("Establecer idioma", TR.get("Set Language"));
			assertEquals("No Such Label", TR.get("No Such Label"));
			assertEquals("Deutsch", TR.get("German", "german"));
		} finally {
			TR.setLanguage("english");
		}
		assertEquals("Help", TR.get("Help"));
	}

	@Test
	void compositionPaneEditReachesMessageAndPreview() throws Exception
	{
		LocalDisplayFontManager fonts = new LocalDisplayFontManager(null);
		AtomicReference<Sequence> result = new AtomicReference<Sequence>();
		SwingUtilities.invokeAndWait(() -> {
			MessageCompositionPane mcp = new MessageCompositionPane(48, 27, new DataSourcesListModel(), fonts,
				stub(MediaFetcher.class), null, (s) -> { result.set(s); return true; }, stub(OperatingEnvironment.class));
			Container gui = mcp.getGuiComponent();
			BoardEditJPanel board = find(gui, BoardEditJPanel.class, null);
			assertFalse(lit(board));
			find(gui, JTextField.class, null).setText("Greeting");
			find(gui, JTextArea.class, null).setText("HELLO");
			assertTrue(lit(board), "the page's board shows the text");
			find(gui, AbstractButton.class, "OK").doClick();
		});
		assertEquals("Greeting", result.get().getTitle());
		assertEquals("HELLO", result.get().getMessageText());
	}

	@Test
	void exportDialogSetsFileAndFormatForItsExporter(@TempDir Path dir) throws Exception
	{
		CsvExporter exporter = new CsvExporter();
		AtomicReference<ExportDataDialog> dialog = new AtomicReference<ExportDataDialog>();
		AtomicInteger value = new AtomicInteger(-1);
		SwingUtilities.invokeAndWait(() -> dialog.set(new ExportDataDialog(null, exporter, "Report", dir.toString())));
		SwingUtilities.invokeLater(() -> value.set(dialog.get().getValue()));
		for (int i = 0; i < 200 && !dialog.get().isShowing(); i++) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			find(dialog.get(), JTextField.class, null).setText(dir.resolve("units").toString());
			find(dialog.get(), JComboBox.class, null).setSelectedIndex(1);
			find(dialog.get(), AbstractButton.class, "OK").doClick();
		});
		for (int i = 0; i < 200 && value.get() < 0; i++) Thread.sleep(50);
		assertEquals(1, value.get());
		File file = dialog.get().getFile();
		assertEquals(dir.resolve("units.csv").toFile().getAbsoluteFile(), file);
		exporter.export(file, new String[][] {{"unit", "volts"}, {"A-1", "12.5"}});
		assertEquals("\"unit\";\"volts\"\r\n\"A-1\";\"12.5\"\r\n", Files.readString(file.toPath()));
	}

	/** An implementation that does nothing and answers false, 0 or null. */
	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> c)
	{
		return (T)Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c},
			(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null);
	}

	/** The first component of the class (and, for buttons, with the text) in the tree, depth first. */
	static <T> T find(Container root, Class<T> c, String text)
	{
		for (Component child : root.getComponents())
		{
			if (c.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText()))) return c.cast(child);
			if (child instanceof Container)
			{
				T t = find((Container)child, c, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	static boolean lit(BufferJPanel board)
	{
		for (int[] row : board.getBuffer())
			for (int v : row)
				if (v > 127) return true;
		return false;
	}
}
