package mvx.app.ds;

import mvx.util.*;
import mvx.app.common.*;

/*
 * Data structure @Table.filename@, version @Table.version@, length @Table.length@.
 * Generated @Generator_Time@ by tools.dev.generator.ds.xml.MetaDataProviderV12.
 */
public class @Table.filename@ extends GenericDS{

	public static final String NAME="@Table.namevarvalue@";

	public @Table.filename@(MvxCoreFunc mcf){
		super(mcf);
	}

	private MvxString @Table.name@ = new MvxString(@Table.length@);

	public final MvxString set@Table.name@(){
		dsDirty = false;
		varsDirty = true;
		return @Table.name@;
	}

	public final MvxString set(){
		return set@Table.name@();
	}

	public final MvxString get@Table.name@(){
		syncToDS();
		return @Table.name@;
	}

	public final MvxString get(){
		return get@Table.name@();
	}
§foreach f in Table.fields§

§if f.datatype="A"§
	private MvxString @f.name@ = new MvxString(@f.length@);

	public final MvxString get@f.name@(){
		syncToVars();
		return @f.name@;
	}

	public final MvxString set@f.name@(){
		syncToVars();
		dsDirty = true;
		return @f.name@;
	}
§else if f.decimals="null"§
	private long @f.name@ = 0;

	public final long get@f.name@(){
		syncToVars();
		return @f.name@;
	}

	public final void set@f.name@(long l){
		syncToVars();
		dsDirty = true;
		@f.name@ = l;
	}
§else if f.decimals="0"§
	private long @f.name@ = 0;

	public final long get@f.name@(){
		syncToVars();
		return @f.name@;
	}

	public final void set@f.name@(long l){
		syncToVars();
		dsDirty = true;
		@f.name@ = l;
	}
§else§
	private double @f.name@ = 0;

	public final double get@f.name@(){
		syncToVars();
		return @f.name@;
	}

	public final void set@f.name@(double d){
		syncToVars();
		dsDirty = true;
		@f.name@ = d;
	}
§end§
§end§
§foreach a in Table.arrays§

	/** Element i (from 0) of the array @a.name@ of @a.length@ subfields. */
§if a.type="A"§
	public final MvxString get@a.name@(int i){
		switch(i){
§foreach e in a.arrayfields§
		case @e_index@: return get@e.name@();
§end§
		}
		return null;
	}
§else§
	public final double get@a.name@(int i){
		switch(i){
§foreach e in a.arrayfields§
		case @e_index@: return get@e.name@();
§end§
		}
		return 0;
	}
§end§
§end§

	protected final void syncToVars(){
		if(varsDirty){
§foreach f in Table.fields§
§if f.datatype="A"§
			@f.name@.moveFromSubstring(@Table.name@,@f.offset@,@f.length@);
§else if f.decimals="null"§
			@f.name@ = @Table.name@.getLong(@f.length@,@f.offset@);
§else if f.decimals="0"§
			@f.name@ = @Table.name@.getLong(@f.length@,@f.offset@);
§else§
			@f.name@ = @Table.name@.getDouble(@f.length@,@f.decimals@,@f.offset@);
§end§
§end§
			varsDirty = false;
		}
	}

	protected final void syncToDS(){
		if(dsDirty){
§foreach f in Table.fields§
§if f.datatype="A"§
			@Table.name@.setStringAt(@f.offset@,@f.name@);
§else if f.decimals="null"§
			@Table.name@.setLongAt(@f.name@,@f.offset@,@f.length@);
§else if f.decimals="0"§
			@Table.name@.setLongAt(@f.name@,@f.offset@,@f.length@);
§else§
			@Table.name@.setDoubleAt(@f.name@,@f.offset@,@f.length@,@f.decimals@);
§end§
§end§
			dsDirty = false;
		}
	}

	public void clear(){
		super.clear();
		@Table.name@.clear();
§foreach f in Table.fields§
§if f.datatype="A"§
		@f.name@.clear();
§else§
		@f.name@ = 0;
§end§
§end§
	}

	public final String version= "Name: @Table.filename@, version: @Table.version@";
	public final String getVersion(){
		return version;
	}
}
