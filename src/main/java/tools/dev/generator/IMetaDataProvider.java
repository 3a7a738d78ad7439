package tools.dev.generator;

import java.util.Properties;

/**
 * Supplies Main with the models to generate from, one output file each. Main creates the class
 * named by -metadataprovider through its public no-argument constructor, then calls initArgs, init,
 * and hasNext, getName and getModelType in turn until hasNext returns false.
 */
public interface IMetaDataProvider {

    /**
     * Takes the command-line options left after Main removed metadataprovider, outdirectory,
     * template and logfile (so "model" is still there). Returns false if they don't suffice, and
     * Main then prints getUsage and exits.
     */
    public boolean initArgs(Properties properties);

    /**
     * The provider's own options, printed under Main's usage text.
     */
    public String getUsage();

    /**
     * Prepares the list of names. Called once after initArgs.
     */
    public boolean init();

    /**
     * Moves to the next name. Returns false when there are no more.
     */
    public boolean hasNext();

    /**
     * The output file name of the current entry, relative to the output directory.
     */
    public String getName();

    /**
     * The model of the current entry, or null to skip it without writing a file.
     */
    public Model.Type getModelType();
}
