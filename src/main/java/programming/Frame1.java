package programming;

import ixsarex.Resource;

import freelance.PF;
import freelance.cApplet;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

import galmetro.ixsarex.IxsaRexFrame;

public class Frame1 extends cApplet {				
	
    static class TREEFORM extends PF {
        final Frame1 frame;

        public TREEFORM(Frame1 frame) {
            super("xifedit");
            this.frame = frame;

            Resource r = IxsaRexFrame.ixsaRex().loadResourceCmd("Task=fdev.readxif\u0007Loc=Y\u0007Data=wro.xif");
            ((cResourceInterpreter)this.getNamedComponent("TREE")).setResource(r);
        }
        
    }

    public static void main(String[] a) {
        if (a.length == 3) {
            argDatabase = a[0];
            argUser = a[1];
            argPassword = a[2];
        }
        new Frame1();
    }

    public Frame1() {				
        super("bench", "bench", "bench");
        this.setSize(new Dimension(400, 300));
        new TREEFORM(this);
    }				
				
    public void initializeApp() {				
        super.initializeApp();
        this.setVisible(true);
        SwingUtilities.invokeLater(new Runnable() { public void run() { hideSplash(); }});
        this.login();
    }

}
